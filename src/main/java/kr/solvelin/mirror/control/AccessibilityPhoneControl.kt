/*
 * Routes zoom and press requests to the live ControlAccessibilityService instance. While that
 * service is not connected, every gesture call does nothing because of the null-safe calls, so
 * callers should check isAvailable first.
 */
package kr.solvelin.mirror.control

import android.accessibilityservice.AccessibilityService
import android.content.Context

import kr.solvelin.mirror.settings.PressAction

/** 핀치/뒤로/홈은 접근성 제스처 기반, T맵 실행은 패키지명 기반 */
class AccessibilityPhoneControl(private val context: Context) : PhoneControl {

    override fun isAvailable(): Boolean = ControlAccessibilityService.instance != null

    override fun zoom(zoomIn: Boolean) {
        ControlAccessibilityService.instance?.pinch(zoomIn)
    }

    override fun press(action: PressAction) {
        val svc = ControlAccessibilityService.instance
        when (action) {
            PressAction.TAP_CENTER -> svc?.tapCenter()
            PressAction.BACK -> svc?.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK)
            PressAction.HOME -> svc?.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)
            // This action does not need the accessibility service, because AppLauncher falls back
            // to the context passed to this class.
            PressAction.LAUNCH_TMAP -> AppLauncher.launchTmap(context)
            PressAction.NONE -> Unit
        }
    }
}
