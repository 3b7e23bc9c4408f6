/*
 * Holds at most one invisible window whose layout parameters carry the orientation and screen-on
 * requests. show and hide only post work to the main looper, so their Boolean result reports
 * whether the task was queued, not whether the window appeared. All access to view happens on the
 * main thread, which keeps show and hide in call order.
 */
package kr.solvelin.mirror.service

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager

/**
 * 1x1 오버레이 창으로 가로 고정과 화면 켜짐 유지를 적용한다.
 * - 둘 다 필요 없으면 오버레이를 제거만 한다.
 * - 오버레이 권한이 없으면 아무것도 표시하지 않는다.
 */
class MirrorOverlay(private val context: Context) {

    companion object {
        private const val TAG = "MirrorOverlay"
    }

    private val windowManager = context.getSystemService(WindowManager::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var view: View? = null

    fun canShow(): Boolean = Settings.canDrawOverlays(context)

    fun show(landscape: Boolean, keepScreenOn: Boolean): Boolean = mainHandler.post {
        // Removing any earlier window first keeps at most one overlay attached when show is called
        // again with new settings.
        hideNow()

        if (!landscape && !keepScreenOn) return@post  // 적용할 조건 없음

        if (!canShow()) {
            Log.i(TAG, "오버레이 권한 없음 - 가로 고정/화면 유지 생략")
            return@post
        }

        // 포커스·터치를 받지 않는 창, 화면 유지 시 FLAG_KEEP_SCREEN_ON 추가
        val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                if (keepScreenOn) {
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                } else {
                    0
                }
        // A 1x1 translucent window that cannot be focused or touched leaves all input to the apps
        // beneath it.
        val params = WindowManager.LayoutParams(
            1, 1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            flags, PixelFormat.TRANSLUCENT
        )
        params.screenOrientation = if (landscape) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED  // 화면 유지만 필요할 때는 방향을 지정하지 않음
        }
        try {
            val v = View(context)
            windowManager.addView(v, params)
            // view is set only after addView succeeds, so hideNow never tries to remove a window
            // that was not added.
            view = v
        } catch (e: Exception) {
            Log.w(TAG, "오버레이 표시 실패", e)
        }
    }

    fun hide(): Boolean = mainHandler.post { hideNow() }

    private fun hideNow() {
        view?.let {
            try { windowManager.removeView(it) } catch (_: Exception) {}
        }
        view = null
    }
}
