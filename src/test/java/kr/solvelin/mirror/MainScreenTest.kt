/*
 * Robolectric tests of MainActivity. They cover how its status text follows MirrorStatus, the
 * checklist marks and the setting each item opens, the TMAP button, how settings persist across a
 * reopen, and the waiting switch that starts MirrorService and is turned off by the notification's
 * Stop action. MirrorStatus is shared by all tests, so tests that change it set it back
 * afterwards.
 */
package kr.solvelin.mirror

import android.app.NotificationManager
import android.content.Intent
import io.bimmergestalt.idriveconnectkit.android.IDriveConnectionReceiver
import android.provider.Settings
import android.widget.Button
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import kr.solvelin.mirror.TestCar.app
import kr.solvelin.mirror.TestCar.idle
import kr.solvelin.mirror.control.AppLauncher
import kr.solvelin.mirror.service.MirrorService
import kr.solvelin.mirror.service.MirrorStatus
import kr.solvelin.mirror.settings.MirrorSettings
import kr.solvelin.mirror.settings.PressAction
import kr.solvelin.mirror.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * setup runs the activity through create, start and resume.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun statusTextFollowsMirrorStatus() {
        val status = open().get().findViewById<TextView>(R.id.txtStatus)
        MirrorStatus.sentFps.value = 7
        MirrorStatus.car.value = MirrorStatus.Car.MIRRORING
        MirrorStatus.projectionGranted.value = true
        MirrorStatus.lastError.value = "boom"
        // The status text is read after the values change, without recreating the activity, so it
        // must follow MirrorStatus live.
        val text = status.text.toString()
        assertTrue(text, text.startsWith(app.getString(R.string.status_mirroring, 7)))
        assertTrue(text, text.contains(app.getString(R.string.status_projection_ok)) && text.endsWith("⚠ boom"))
        // Resets the shared status so later tests do not see an error or the mirroring state.
        MirrorStatus.lastError.value = null
        MirrorStatus.car.value = MirrorStatus.Car.IDLE
    }

    @Test
    fun checklistMarksAndOpensTheFixOfAMissingItem() {
        TestCar.installSecurityApp()
        val activity = open().get()
        assertTrue(activity.findViewById<TextView>(R.id.chkMyBmw).text.startsWith("✅"))
        // An item that is already satisfied is not clickable; a missing one, such as the overlay
        // permission, opens its settings screen.
        assertFalse(activity.findViewById<TextView>(R.id.chkMyBmw).isClickable)
        val overlay = activity.findViewById<TextView>(R.id.chkOverlay)
        assertTrue(overlay.text.startsWith("❌"))
        overlay.performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun tmapButtonLaunchesTmapOrSaysItIsMissing() {
        val activity = open().get()
        activity.findViewById<Button>(R.id.btnLaunchTmap).performClick()
        // With no TMAP package installed, the button shows a toast and starts nothing.
        assertEquals(app.getString(R.string.tmap_not_installed), ShadowToast.getTextOfLatestToast())
        TestCar.install(AppLauncher.TMAP_PACKAGES.last())
        activity.findViewById<Button>(R.id.btnLaunchTmap).performClick()
        assertEquals(AppLauncher.TMAP_PACKAGES.last(), shadowOf(activity).nextStartedActivity.`package`)
    }

    @Test
    fun settingsAreStoredAndShownAgain() {
        val first = open().get()
        val quality = first.findViewById<SeekBar>(R.id.seekQuality)
        // Progress 5 must be stored as the lowest quality plus 5, and the reopened label is
        // expected to show 25.
        shadowOf(quality).onSeekBarChangeListener.onProgressChanged(quality, 5, true)
        first.findViewById<CompoundButton>(R.id.swInvertDial).performClick()
        first.findViewById<Spinner>(R.id.spinPress).setSelection(PressAction.BACK.ordinal)
        // Lets queued work, such as the spinner's selection callback, run before the settings are
        // read back.
        idle()

        val settings = MirrorSettings.create(app)
        assertEquals(MirrorSettings.JPEG_QUALITY_RANGE.first + 5, settings.jpegQuality)
        assertTrue(settings.invertDial)
        assertEquals(PressAction.BACK, settings.pressAction)
        val again = open().get()
        assertEquals(app.getString(R.string.setting_quality, 25), again.findViewById<TextView>(R.id.txtQuality).text)
        assertTrue(again.findViewById<CompoundButton>(R.id.swInvertDial).isChecked)
        assertEquals(PressAction.BACK.ordinal, again.findViewById<Spinner>(R.id.spinPress).selectedItemPosition)
    }

    @Test
    fun waitingToggleRunsTheServiceAndItsStopActionTurnsItOff() {
        // A broadcast without car details leaves no host, so startSession returns and the service
        // stays in WAITING.
        IDriveConnectionReceiver().onReceive(app, Intent())  // 연결된 차량 없음
        val switch = open().get().findViewById<CompoundButton>(R.id.swWaiting)
        switch.performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(MirrorService.ACTION_START, started.action)
        // create runs onCreate, which sets WAITING. startCommand with the ACTION_START intent
        // reaches startSession, which returns because there is no car.
        val service = Robolectric.buildService(MirrorService::class.java, started).create().startCommand(0, 1)
        assertEquals(MirrorStatus.Car.WAITING, MirrorStatus.car.value)
        assertEquals(true, MirrorStatus.waiting.value)

        // 다시 열면 저장된 대기 설정대로 서비스를 다시 시작한다.
        val reopened = open().get().findViewById<CompoundButton>(R.id.swWaiting)
        assertTrue(reopened.isChecked)
        assertEquals(MirrorService.ACTION_START, shadowOf(app).nextStartedService.action)

        // The foreground notification's only action is Stop. Its saved intent is fed to the
        // running service as the next start command.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val stop = shadowOf(notification.actions.single().actionIntent).savedIntent
        service.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertEquals(MirrorStatus.Car.IDLE, MirrorStatus.car.value)
        // The already-open switch turns off when waiting stops, and the stored setting is false.
        assertFalse(reopened.isChecked)
        assertFalse(MirrorSettings.create(app).waitingEnabled)
    }
}
