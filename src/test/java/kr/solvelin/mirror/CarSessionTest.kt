/*
 * Robolectric tests that attach a simulated head unit through TestCar and wait for
 * MirrorStatus.car to reach a state. They cover the ready state with the permission prompt and the
 * main screen's status text, the login refused without the security app, a quiet stop, how
 * CarThread reports errors, and the connection receiver's check of the sender.
 */
package kr.solvelin.mirror

import android.content.BroadcastReceiver
import android.content.Intent
import android.widget.TextView
import de.bmw.idrive.BMWRemoting
import de.bmw.idrive.CarHeadUnit
import io.bimmergestalt.idriveconnectkit.rhmi.RHMIComponent
import io.bimmergestalt.idriveconnectkit.rhmi.RHMIModel
import io.bimmergestalt.idriveconnectkit.rhmi.RHMIProperty.PropertyId
import kr.solvelin.mirror.TestCar.app
import kr.solvelin.mirror.TestCar.attach
import kr.solvelin.mirror.TestCar.await
import kr.solvelin.mirror.car.CarSessionCancelledException
import kr.solvelin.mirror.car.CarThread
import kr.solvelin.mirror.service.CarConnectionReceiver
import kr.solvelin.mirror.service.MirrorService
import kr.solvelin.mirror.service.MirrorStatus
import kr.solvelin.mirror.ui.MainActivity
import org.apache.etch.util.TimeoutException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class CarSessionTest {
    /**
     * Its 1280×480 size must come back as the "1280x480" screen size in the status text.
     */
    private val car = CarHeadUnit(1280, 480)
    private var service: ServiceController<MirrorService>? = null

    @After
    fun tearDown() {
        // service is null when a test has already destroyed it itself.
        service?.destroy()
        car.remove()
    }

    @Test
    fun attachedCarReachesReadyWithThePromptAndShowsOnTheMainScreen() {
        TestCar.installSecurityApp()
        service = attach(car)
        await(MirrorStatus.Car.READY)

        // The car app has a single state with a single list, whose model holds the prompt row.
        val list = car.app!!.states.values.single().componentsList.filterIsInstance<RHMIComponent.List>().single()
        val rows = car.data(list.getModel()!!.id) as RHMIModel.RaListModel.RHMIListConcrete
        assertEquals(app.getString(R.string.car_permission_prompt), rows.rows.single()[0])
        assertEquals(true, car.property(list.id, PropertyId.VISIBLE))

        car.setDriving(true)
        val status = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .findViewById<TextView>(R.id.txtStatus)
        // The condition waits until the posted driving value has arrived, not just until the car
        // is READY.
        await(MirrorStatus.Car.READY) { MirrorStatus.driving.value == true }
        val text = status.text.toString()
        listOf(R.string.status_ready, R.string.status_security_ok, R.string.status_driving).forEach {
            assertTrue(text, text.contains(app.getString(it)))
        }
        assertTrue(text, text.contains("1280x480"))
    }

    @Test
    fun withoutTheSecurityAppTheCarRefusesTheLogin() {
        // Without TestCar.installSecurityApp, the login fails, the session reports ERROR, and the
        // error text carries the car's refusal.
        service = attach(car)
        await(MirrorStatus.Car.ERROR)
        assertTrue(MirrorStatus.lastError.value!!.contains("login refused"))
        assertEquals(false, MirrorStatus.securityConnected.value)
    }

    @Test
    fun stoppingTheServiceEndsTheSessionQuietly() {
        TestCar.installSecurityApp()
        service = attach(car)
        await(MirrorStatus.Car.READY)
        service!!.destroy()
        // Cleared so that tearDown does not destroy the service a second time.
        service = null
        // Gives the car thread time to end its cancelled session before the status is checked.
        Thread.sleep(100)
        TestCar.idle()
        // IDLE from onDestroy, with no lastError, shows that onSessionFinished returned early on
        // stopped and did not report ERROR.
        assertEquals(MirrorStatus.Car.IDLE, MirrorStatus.car.value)
        assertNull(MirrorStatus.lastError.value)
    }

    @Test
    fun carThreadReportsCarFailuresAndNotCancellation() {
        fun finishWith(error: Exception): Throwable? {
            // Starts as a sentinel error, so a finish callback that never runs fails the
            // comparison.
            var result: Throwable? = IllegalStateException("not finished")
            // join waits for the thread to end before result is read.
            CarThread("t", { throw error }, { result = it }).apply { start(); join() }
            return result
        }
        listOf(TimeoutException("t"), BMWRemoting.SecurityException("s"), BMWRemoting.ServiceException("x"))
            .forEach { assertEquals(it, finishWith(it)) }
        // Cancellation reaches the callback as null, the same as a session that ended normally.
        assertNull(finishWith(CarSessionCancelledException()))
    }

    @Test
    fun receiverDropsABroadcastFromAnUnknownSender() {
        fun receive(sender: String): Boolean {
            val receiver = CarConnectionReceiver()
            // The sender string goes into the PendingResult, and the receiver checks it before
            // starting the service.
            receiver.pendingResult = BroadcastReceiver.PendingResult(
                0, null, null, 0, false, false, false, null, 0, 0, 0, sender
            )
            receiver.onReceive(app, Intent("com.bmwgroup.connected.accessory.ACTION_CAR_ACCESSORY_ATTACHED"))
            // nextStartedService removes the recorded start, so each call sees only its own
            // broadcast.
            return shadowOf(app).nextStartedService != null
        }
        assertFalse(receive("com.example.other"))
        assertTrue(receive("de.bmw.connected.mobile20.row"))
    }
}
