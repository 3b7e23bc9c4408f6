/* Replacement for the BMW connection library (not served by any registry here): the apps that hold the phone's BMW security service. */
package io.bimmergestalt.idriveconnectkit.android.security

enum class KnownSecurityServices(val packageName: String) {
    BMW("de.bmw.connected.mobile20.row"),
    BMW_NA("de.bmw.connected.mobile20.na"),
    BMW_CN("de.bmw.connected.mobile20.cn"),
    MINI("de.mini.connected.mobile20.row"),
}
