/* Test helpers: the phone's installed apps, the car's attach broadcast and waiting on the car session. */
package kr.solvelin.mirror

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import de.bmw.idrive.CarHeadUnit
import io.bimmergestalt.idriveconnectkit.android.security.KnownSecurityServices
import kr.solvelin.mirror.service.MirrorService
import kr.solvelin.mirror.service.MirrorStatus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object TestCar {
    /**
     * Read on each use, so each test gets the application that Robolectric made for it.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Registers the package with a Main activity behind a launcher filter, so package lookups and
     * launch intents find it.
     */
    fun install(packageName: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().also { it.packageName = packageName })
        val main = ComponentName(packageName, "$packageName.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * The security stub reports itself connected while any KnownSecurityServices package is
     * installed; this installs the first one.
     */
    fun installSecurityApp() = install(KnownSecurityServices.entries.first().packageName)

    /**
     * Runs the tasks queued on the main looper.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The car's attach broadcast, then the service that the receiver started. */
    fun attach(car: CarHeadUnit): ServiceController<MirrorService> {
        // The broadcast carries the fake car's loopback host and port; idling lets the receiver
        // run and start the service.
        app.sendBroadcast(
            Intent("com.bmwgroup.connected.accessory.ACTION_CAR_ACCESSORY_ATTACHED")
                .putExtra("EXTRA_HOST", car.host).putExtra("EXTRA_PORT", car.port)
        )
        idle()
        val started = shadowOf(app).nextStartedService!!
        // The receiver's start intent builds the service, which then gets onCreate and
        // onStartCommand with flags 0 and start id 1; the !! above fails if no service was
        // started.
        return Robolectric.buildService(MirrorService::class.java, started).create().startCommand(0, 1)
    }

    /**
     * Polls every 10 ms, idling the main looper between checks, until the car status equals status
     * and condition holds; after 10 s it fails with the last status seen.
     */
    fun await(status: MirrorStatus.Car, condition: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 10_000
        while (MirrorStatus.car.value != status || !condition()) {
            check(System.currentTimeMillis() < end) { "status ${MirrorStatus.car.value}, wanted $status and its condition" }
            Thread.sleep(10)
            idle()
        }
    }
}
