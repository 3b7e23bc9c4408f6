/*
 * Replacement for the BMW connection library (not served by any registry here): takes the
 * car-attached broadcast and keeps the car's connection details from its extras.
 */
package io.bimmergestalt.idriveconnectkit.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class IDriveConnectionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        host = intent.getStringExtra("EXTRA_HOST")
        port = intent.getIntExtra("EXTRA_PORT", -1).takeIf { it > 0 }
    }

    companion object {
        @Volatile
        var host: String? = null
            private set

        @Volatile
        var port: Int? = null
            private set
    }
}
