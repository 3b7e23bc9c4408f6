/*
 * Lets callers ask for zoom and press actions without knowing how the phone performs them.
 */
package kr.solvelin.mirror.control

import kr.solvelin.mirror.settings.PressAction

/** 차량에서 받은 조작을 폰에서 실제 실행한다. */
interface PhoneControl {
    fun isAvailable(): Boolean

    /** 실행 중인 지도/화면의 핀치 줌. zoomIn=true → 확대(줌 인) */
    fun zoom(zoomIn: Boolean)

    /** 주어진 동작을 실행한다. */
    fun press(action: PressAction)
}
