/*
 * Reduces an RGBA frame buffer to one Long by hashing every few pixels, so that an equal hash
 * marks a likely repeated frame.
 */
package kr.solvelin.mirror.capture

import java.nio.ByteBuffer

/**
 * 픽셀 단위 차분 대신 샘플 해시 비교로 "내용이 바뀌었는지"만 판정한다.
 * N점을 건너뛰며 추출한 값으로 31진 다항 해시만 계산하면 비용이 거의 없다.
 */
object FrameDiff {

    /** 기본 샘플 개수. 표본이 많을수록 미세 변화 감지가 정확하지만 비용이 는다. */
    const val TARGET_SAMPLES = 6000

    /**
     * RGBA_8888 프레임 버퍼의 해시를 계산한다.
     *
     * 보폭을 소수(7)로 어긋나게 두어 행/열 격자 패턴에 묶이지 않도록 한다.
     * 직전 해시와 다르면 "변화 있음"이다.
     */
    fun sampleHash(buffer: ByteBuffer, targetSamples: Int = TARGET_SAMPLES): Long {
        if (buffer.limit() < 4) return 0
        val intCount = buffer.limit() / 4

        // For example, an 800x480 buffer holds 384000 ints, which gives a base step of 64. The i %
        // 7 term then adds 0 to 6 more to each hop, so fewer than targetSamples pixels are read.
        val step = (intCount / targetSamples.coerceAtLeast(1)).coerceAtLeast(1)
        var hash = 1125899906842597L
        var i = 0
        while (i < intCount) {
            hash = hash * 31 + buffer.getInt(i * 4)
            i += step + (i % 7)
        }
        return hash
    }
}
