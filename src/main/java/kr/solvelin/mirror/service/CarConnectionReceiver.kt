/*
 * Handling runs in order: action filter, optional sender check, library hand-off, then service
 * start. A rejected broadcast therefore never reaches the library or the service.
 */
package kr.solvelin.mirror.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import io.bimmergestalt.idriveconnectkit.android.IDriveConnectionReceiver
import io.bimmergestalt.idriveconnectkit.android.security.KnownSecurityServices

/**
 * 차량 액세서리 연결 방송을 받아 IDriveConnectionReceiver에 넘기고 MirrorService를 기동한다.
 * Android 14 이상에서는 발신 패키지가 알려진 보안 서비스인지 확인한다.
 */
class CarConnectionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.bmwgroup.connected.accessory.ACTION_CAR_ACCESSORY_ATTACHED") return

        if (Build.VERSION.SDK_INT >= 34) {
            // sentFromPackage can be null, and a null sender passes this check; only a known
            // sender that is not in the list is rejected.
            val sender = sentFromPackage
            if (sender != null && KnownSecurityServices.entries.none { it.packageName == sender }) {
                Log.w("CarConnReceiver", "알 수 없는 발신자의 연결 방송 무시: $sender")
                return
            }
        }

        Log.i("CarConnReceiver", "차량 연결 방송 수신")
        IDriveConnectionReceiver().onReceive(context, intent)

        // A failed foreground start is logged and swallowed, so the library hand-off above has
        // still happened.
        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, MirrorService::class.java).setAction(MirrorService.ACTION_START)
            )
        } catch (e: Exception) {
            Log.w("CarConnReceiver", "서비스 시작 실패", e)
        }
    }
}
