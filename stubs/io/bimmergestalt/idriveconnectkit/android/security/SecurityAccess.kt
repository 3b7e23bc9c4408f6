/*
 * Stand-in for the phone's BMW security service (it lives in the MyBMW app) and the library's access
 * to it: connected only while a KnownSecurityServices package is installed, it signs the car's login
 * challenges. It holds no key: its signature is a SHA-256 digest, which the car stand-in checks.
 */
package io.bimmergestalt.idriveconnectkit.android.security

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

class SecurityAccess(private val context: Context) {
    val isConnected: Boolean
        get() = KnownSecurityServices.entries.any {
            try {
                context.packageManager.getPackageInfo(it.packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

    /** Empty while the service is not connected. */
    fun signChallenge(challenge: ByteArray): ByteArray = if (isConnected) sign(challenge) else ByteArray(0)

    companion object {
        fun sign(challenge: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(challenge)
    }
}
