/*
 * Replacement for the BMW connection library (not served by any registry here): one connection to
 * the car at the host and port from the attach broadcast. It hands the car's events to the apps
 * built through it and car data to [carDataListener].
 */
package io.bimmergestalt.idriveconnectkit

import de.bmw.idrive.BMWRemoting
import de.bmw.idrive.BMWRemotingClient
import de.bmw.idrive.CarHeadUnit
import io.bimmergestalt.idriveconnectkit.rhmi.RHMIApplication
import java.util.concurrent.ConcurrentHashMap

class IDriveConnection private constructor() : BMWRemotingClient {
    lateinit var remote: BMWRemoting
        private set
    private val apps = ConcurrentHashMap<Int, RHMIApplication>()

    @Volatile
    var carDataListener: ((name: String, value: String) -> Unit)? = null

    fun createApp(description: ByteArray): RHMIApplication {
        val app = RHMIApplication(remote, remote.createApp(description)).loadFromXML(description)
        apps[app.handle] = app
        return app
    }

    override fun onActionEvent(handle: Int, actionId: Int, args: Map<Int, Any?>) {
        apps[handle]?.onActionEvent(actionId, args)
    }

    override fun onHmiEvent(handle: Int, componentId: Int, eventId: Int, args: Map<Int, Any?>) {
        apps[handle]?.onHmiEvent(componentId, eventId, args)
    }

    override fun onCarData(name: String, value: String) {
        carDataListener?.invoke(name, value)
    }

    companion object {
        /** Throws org.apache.etch.util.TimeoutException when no car answers there. */
        fun connect(host: String, port: Int) =
            IDriveConnection().apply { remote = CarHeadUnit.connect(host, port, this) }
    }
}
