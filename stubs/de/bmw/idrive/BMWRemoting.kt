/*
 * Replacement for the BMW connection library (not served by any registry here): the calls that the
 * app makes on the car, written from those callers. CarHeadUnit is the car that answers them.
 */
package de.bmw.idrive

import io.bimmergestalt.idriveconnectkit.rhmi.RHMIProperty

interface BMWRemoting {
    /** Bytes that the phone's security service signs for [login]. */
    fun loginChallenge(): ByteArray

    /** Throws [SecurityException] unless [response] is the security service's signature. */
    fun login(response: ByteArray)

    fun capabilities(): Map<String, String>

    /** Builds an app on the car from its RHMI layout description; returns the app's handle. */
    fun createApp(description: ByteArray): Int

    fun setData(handle: Int, modelId: Int, value: Any?)
    fun setProperty(handle: Int, componentId: Int, property: RHMIProperty.PropertyId, value: Any)
    fun triggerEvent(handle: Int, eventId: Int, args: Map<Int, Any?>)

    /** The car reports the value now and on each change through [BMWRemotingClient.onCarData]. */
    fun subscribeCarData(name: String)

    fun disconnect()

    class SecurityException(message: String) : Exception(message)
    class ServiceException(message: String) : Exception(message)
}

/** What the car calls back on the phone. */
interface BMWRemotingClient {
    fun onActionEvent(handle: Int, actionId: Int, args: Map<Int, Any?>)
    fun onHmiEvent(handle: Int, componentId: Int, eventId: Int, args: Map<Int, Any?>)
    fun onCarData(name: String, value: String)
}
