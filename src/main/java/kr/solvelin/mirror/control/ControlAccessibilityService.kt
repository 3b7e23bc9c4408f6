/*
 * Performs real touch gestures and exposes itself through a static instance that other classes
 * poll. instance is set in onServiceConnected and cleared in both onUnbind and onDestroy, so a
 * null instance means no gesture can be dispatched. pinch and tapCenter read the current display
 * metrics on each call and dispatch with no result callback.
 */
package kr.solvelin.mirror.control

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityEvent

/**
 * 폰 조작 실행기. 사용자가 설정 > 접근성에서 켜야 한다.
 * - 핀치 줌, 화면 중앙 탭 등의 폰 조작을 실제 제스처로 수행
 */
class ControlAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        Log.i(TAG, "접근성 서비스 연결됨")
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // 이벤트를 사용하지 않음
    }

    override fun onInterrupt() {}

    private fun screenCenter(): Pair<Float, Float> {
        val dm = resources.displayMetrics
        return dm.widthPixels / 2f to dm.heightPixels / 2f
    }

    /**
     * 화면 중앙 기준 가로 방향의 두 손가락 핀치.
     * - zoomIn=true: 손가락을 벌림(줌 인)
     * - zoomIn=false: 모음(줌 아웃)
     */
    fun pinch(zoomIn: Boolean) {
        val (cx, cy) = screenCenter()
        val dm = resources.displayMetrics
        // The offsets scale with the shorter side, so the pinch fits the screen in either
        // orientation; for minSide 1080 the fingers move between 64.8 px and 237.6 px from the
        // center.
        val minSide = minOf(dm.widthPixels, dm.heightPixels)

        val startOffset = minSide * 0.06f  // 중앙에서 가까운 손가락 위치
        val endOffset = minSide * 0.22f    // 중앙에서 먼 손가락 위치

        // Zoom in moves each finger from the near offset to the far one, and zoom out does the
        // reverse; both strokes start at time 0, so they run as one two-finger gesture.
        val (fromOffset, toOffset) = if (zoomIn) startOffset to endOffset else endOffset to startOffset

        val leftFingerPath = android.graphics.Path().apply {
            moveTo(cx - fromOffset, cy)
            lineTo(cx - toOffset, cy)
        }
        val rightFingerPath = android.graphics.Path().apply {
            moveTo(cx + fromOffset, cy)
            lineTo(cx + toOffset, cy)
        }
        val gesture = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(leftFingerPath, 0, PINCH_DURATION_MS))
            .addStroke(GestureDescription.StrokeDescription(rightFingerPath, 0, PINCH_DURATION_MS))
            .build()
        dispatchGesture(gesture, null, null)
    }

    /** 화면 중앙 한 번 탭. */
    fun tapCenter() {
        val (cx, cy) = screenCenter()
        // A path with only a start point makes a 50 ms stroke that does not move, which acts as a
        // tap.
        val path = android.graphics.Path().apply { moveTo(cx, cy) }
        val gesture = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0, 50))
            .build()
        dispatchGesture(gesture, null, null)
    }

    companion object {
        private const val TAG = "ControlA11y"
        private const val PINCH_DURATION_MS = 180L

        @Volatile
        var instance: ControlAccessibilityService? = null
            private set

        /**
         * The setting holds colon-separated component names, and any entry whose package is this
         * app counts; a missing setting gives false.
         */
        fun isEnabled(context: Context): Boolean {
            val enabled = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
            return enabled.split(':').any { it.startsWith("${context.packageName}/") }
        }
    }
}
