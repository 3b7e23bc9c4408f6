/*
 * Finds the first installed launch intent among the candidates in TMAP_PACKAGES and starts it,
 * using the accessibility service as the context when it is connected. isTmapInstalled and
 * launchTmap both go through findTmapIntent, so list order decides which package wins when several
 * are installed.
 */
package kr.solvelin.mirror.control

import android.content.Context
import android.content.Intent
import android.util.Log

object AppLauncher {

    private const val TAG = "AppLauncher"

    // 후보 패키지를 순서대로 시도한다.
    val TMAP_PACKAGES = listOf(
        "com.skt.tmap.ku",
        "com.skt.skaf.l001mtm091",
    )

    /** 후보 패키지 중 실행 가능한 인텐트를 찾는다. */
    fun findTmapIntent(context: Context): Intent? {
        val pm = context.packageManager
        for (pkg in TMAP_PACKAGES) {
            // The first non-null launch intent returns at once, so later candidates are not
            // queried.
            pm.getLaunchIntentForPackage(pkg)?.let { return it }
        }
        return null
    }

    fun isTmapInstalled(context: Context): Boolean = findTmapIntent(context) != null

    /**
     * T맵을 실행한다.
     *
     * 접근성 서비스가 연결돼 있으면 그 서비스의 컨텍스트로 실행한다.
     *
     * @return startActivity 호출 성공 여부(설치되어 있지 않으면 false).
     */
    fun launchTmap(context: Context): Boolean {
        // 접근성이 연결돼 있으면 그 컨텍스트를 사용, 아니면 전달받은 컨텍스트로
        val ctx = ControlAccessibilityService.instance ?: context
        val intent = findTmapIntent(ctx)
            ?: run {
                Log.w(TAG, "T맵이 설치되어 있지 않음")
                return false
            }
        // NEW_TASK is needed because ctx may be a service rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        return try {
            ctx.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w(TAG, "T맵 실행 실패", e)
            false
        }
    }
}
