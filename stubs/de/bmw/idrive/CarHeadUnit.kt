/*
 * Stand-in for the car's head unit, in this process, reached at a loopback host and its own port
 * (what the car-attached broadcast carries). It answers the login only with the security service's
 * signature of its challenge, reports the screen size and driving state that it is given, lets a
 * caller focus a state and turn or press the dial, and keeps what the app set on it to read back.
 */
package de.bmw.idrive

import io.bimmergestalt.idriveconnectkit.android.security.SecurityAccess
import io.bimmergestalt.idriveconnectkit.rhmi.RHMIApplication
import io.bimmergestalt.idriveconnectkit.rhmi.RHMIComponent
import io.bimmergestalt.idriveconnectkit.rhmi.RHMIProperty
import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.apache.etch.util.TimeoutException

class CarHeadUnit(private val width: Int, private val height: Int) : BMWRemoting {
    val host: String = InetAddress.getLoopbackAddress().hostAddress!!
    val port = nextPort.getAndIncrement()

    private val challenge = ByteArray(16).also { SecureRandom().nextBytes(it) }

    @Volatile
    private var client: BMWRemotingClient? = null

    @Volatile
    private var loggedIn = false

    /** The car's own reading of the app's description, once the app is built. */
    @Volatile
    var app: RHMIApplication? = null
        private set

    private val data = ConcurrentHashMap<Int, Any>()
    private val properties = ConcurrentHashMap<Pair<Int, RHMIProperty.PropertyId>, Any>()
    private val carData = ConcurrentHashMap<String, String>()
    private val subscribed = ConcurrentHashMap.newKeySet<String>()

    init {
        units["$host:$port"] = this
    }

    override fun loginChallenge() = challenge.copyOf()

    override fun login(response: ByteArray) {
        if (!response.contentEquals(SecurityAccess.sign(challenge))) {
            throw BMWRemoting.SecurityException("login refused: the answer is not the security service's signature")
        }
        loggedIn = true
    }

    override fun capabilities() = mapOf("hmi.display-width" to "$width", "hmi.display-height" to "$height")

    override fun createApp(description: ByteArray): Int {
        if (!loggedIn) throw BMWRemoting.ServiceException("not logged in")
        app = RHMIApplication(null, 1).loadFromXML(description)
        return 1
    }

    override fun setData(handle: Int, modelId: Int, value: Any?) {
        if (value == null) data.remove(modelId) else data[modelId] = value
    }

    override fun setProperty(handle: Int, componentId: Int, property: RHMIProperty.PropertyId, value: Any) {
        properties[componentId to property] = value
    }

    override fun triggerEvent(handle: Int, eventId: Int, args: Map<Int, Any?>) {}

    override fun subscribeCarData(name: String) {
        subscribed += name
        carData[name]?.let { client?.onCarData(name, it) }
    }

    override fun disconnect() {
        client = null
    }

    // ── the driver's side ──

    fun data(modelId: Int): Any? = data[modelId]

    fun property(componentId: Int, property: RHMIProperty.PropertyId): Any? = properties[componentId to property]

    fun setDriving(driving: Boolean) {
        carData[DRIVING] = driving.toString()
        if (DRIVING in subscribed) client?.onCarData(DRIVING, driving.toString())
    }

    fun focus(stateId: Int, focused: Boolean) =
        client?.onHmiEvent(1, stateId, RHMIApplication.EVENT_FOCUS, mapOf(RHMIApplication.ARG_FOCUSED to focused))

    /** Turning the dial moves [list]'s selection to [row]. */
    fun selectRow(list: RHMIComponent.List, row: Int) =
        client?.onActionEvent(1, list.getSelectAction()!!.id, mapOf(RHMIApplication.ARG_LIST_INDEX to row))

    /** Pressing the dial on [list]; [invokedBy] 2 is a bookmark. */
    fun press(list: RHMIComponent.List, invokedBy: Int? = null) =
        client?.onActionEvent(1, list.getAction()!!.id, mapOf(RHMIApplication.ARG_INVOKED_BY to invokedBy))

    fun remove() {
        units.remove("$host:$port")
    }

    companion object {
        private const val DRIVING = "driving.isDriving"
        private val nextPort = AtomicInteger(4004)
        private val units = ConcurrentHashMap<String, CarHeadUnit>()

        fun connect(host: String, port: Int, client: BMWRemotingClient): BMWRemoting {
            val unit = units["$host:$port"] ?: throw TimeoutException("no car answered at $host:$port")
            unit.client = client
            return unit
        }
    }
}
