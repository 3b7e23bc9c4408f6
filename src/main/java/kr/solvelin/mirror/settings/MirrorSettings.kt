package kr.solvelin.mirror.settings

import android.content.Context

/**
 * 미러·휠 동작 설정. 값은 주입받은 [KeyValueStore]에 저장된다.
 */
class MirrorSettings(private val store: KeyValueStore) {

    /**
     * Clamped on both read and write, so a stored value outside 20..90 still reads back in range;
     * 95 reads as 90.
     */
    var jpegQuality: Int
        get() = store.getInt("jpeg_quality", DEFAULT_JPEG_QUALITY).coerceIn(JPEG_QUALITY_RANGE)
        set(value) = store.putInt("jpeg_quality", value.coerceIn(JPEG_QUALITY_RANGE))

    /** 최대 전송 FPS. */
    var maxFps: Int
        get() = store.getInt("max_fps", DEFAULT_MAX_FPS).coerceIn(FPS_RANGE)
        set(value) = store.putInt("max_fps", value.coerceIn(FPS_RANGE))

    /** 주행 중 FPS 제한 사용 여부. */
    var drivingLimitEnabled: Boolean
        get() = store.getBoolean("driving_limit", true)
        set(value) = store.putBoolean("driving_limit", value)

    /**
     * Not bounded by maxFps. effectiveFps takes the lower of the two, so drivingFps 10 with maxFps
     * 8 gives 8.
     */
    var drivingFps: Int
        get() = store.getInt("driving_fps", DEFAULT_DRIVING_FPS).coerceIn(FPS_RANGE)
        set(value) = store.putInt("driving_fps", value.coerceIn(FPS_RANGE))

    /** 가로 고정. */
    var landscapeLock: Boolean
        get() = store.getBoolean("landscape_lock", true)
        set(value) = store.putBoolean("landscape_lock", value)

    /** 화면 꺼짐 방지. */
    var keepScreenOn: Boolean
        get() = store.getBoolean("keep_screen_on", true)
        set(value) = store.putBoolean("keep_screen_on", value)

    /** TMAP 자동 실행. 기본값은 켬. */
    var autoLaunchTmap: Boolean
        get() = store.getBoolean("auto_launch_tmap", true)
        set(value) = store.putBoolean("auto_launch_tmap", value)

    /** 다이얼 반전. 기본값은 꺼짐. */
    var invertDial: Boolean
        get() = store.getBoolean("invert_dial", false)
        set(value) = store.putBoolean("invert_dial", value)

    /**
     * 휠을 누르면 할 일. 저장된 이름이 없거나 알 수 없는 값이면 [PressAction.LAUNCH_TMAP].
     */
    var pressAction: PressAction
        get() = PressAction.entries
            .firstOrNull { it.name == store.getString("press_action", "") }
            ?: PressAction.LAUNCH_TMAP
        set(value) = store.putString("press_action", value.name)

    /** 대기 상태 사용 여부. */
    var waitingEnabled: Boolean
        get() = store.getBoolean("waiting_enabled", false)
        set(value) = store.putBoolean("waiting_enabled", value)

    /** 상태에 따라 실제로 적용할 FPS. 주행 중이고 제한이 켜져 있으면 둘 중 낮은 쪽을 쓴다. */
    fun effectiveFps(driving: Boolean): Int =
        if (driving && drivingLimitEnabled) minOf(drivingFps, maxFps) else maxFps

    companion object {
        /**
         * Renaming this opens a different preferences file, and every saved setting falls back to
         * its default.
         */
        const val PREFS_NAME = "mirror_settings"
        const val DEFAULT_JPEG_QUALITY = 60
        const val DEFAULT_MAX_FPS = 8
        const val DEFAULT_DRIVING_FPS = 2
        val JPEG_QUALITY_RANGE = 20..90
        val FPS_RANGE = 1..15

        /**
         * Uses the application context so the store holds no reference to the caller's Activity.
         */
        fun create(context: Context): MirrorSettings = MirrorSettings(
            SharedPreferencesStore(
                context.applicationContext
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
            ),
        )
    }
}
