/*
 * A pure mapping with no state, so it can be called from any thread.
 */
package kr.solvelin.mirror.control

/**
 * 행 인덱스(0~6)를 돌림다이얼 방향으로 바꾼다.
 *
 * 가운데 행(3)보다 앞이면 반시계, 뒤면 시계 방향이고, 가운데 행이나 범위 밖이면
 * null이다. invert가 true면 결과 방향을 뒤집는다.
 */
object DialMapper {

    const val ROW_COUNT = 7
    const val CENTER_ROW = 3

    /**
     * For example, index 1 gives COUNTER_CLOCKWISE and index 5 gives CLOCKWISE, while 3, -1 or 7
     * give null before invert is checked; with invert true, index 1 gives CLOCKWISE.
     */
    fun map(index: Int, invert: Boolean): DialDirection? {
        val base = when {
            index in 0 until CENTER_ROW -> DialDirection.COUNTER_CLOCKWISE
            index in (CENTER_ROW + 1) until ROW_COUNT -> DialDirection.CLOCKWISE
            else -> return null
        }
        return if (invert) {
            when (base) {
                DialDirection.CLOCKWISE -> DialDirection.COUNTER_CLOCKWISE
                DialDirection.COUNTER_CLOCKWISE -> DialDirection.CLOCKWISE
            }
        } else {
            base
        }
    }
}
