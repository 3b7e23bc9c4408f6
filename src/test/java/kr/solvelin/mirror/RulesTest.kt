/*
 * Checks the mirror app's rules under Robolectric, with one test per unit. It covers how the
 * settings clamp values and pick the frame rate while driving, and how the frame gate paces, skips
 * and refreshes frames by time in ms and by content. It also covers how dial rows map to turn
 * directions, and how the car view handles dial, focus and frame events. The view test drives a
 * car app built with no remote, so values that the view sets on its models stay readable on the
 * model objects.
 */
package kr.solvelin.mirror

import io.bimmergestalt.idriveconnectkit.RHMIDimensions
import io.bimmergestalt.idriveconnectkit.rhmi.RHMIApplication
import io.bimmergestalt.idriveconnectkit.rhmi.RHMIModel
import java.nio.ByteBuffer
import kr.solvelin.mirror.TestCar.app
import kr.solvelin.mirror.capture.FrameGate
import kr.solvelin.mirror.capture.FrameSource
import kr.solvelin.mirror.car.MirrorView
import kr.solvelin.mirror.control.DialDirection
import kr.solvelin.mirror.control.DialMapper
import kr.solvelin.mirror.control.PhoneControl
import kr.solvelin.mirror.service.MirrorService
import kr.solvelin.mirror.settings.MirrorSettings
import kr.solvelin.mirror.settings.PressAction
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun settingsClampAndPickTheDrivingFps() {
        val settings = MirrorSettings.create(app)
        // The setters clamp what they store, as the next asserts show: quality 95 is kept as 90
        // and maxFps 0 as 1.
        settings.jpegQuality = 95
        settings.maxFps = 0
        assertEquals(90, settings.jpegQuality)
        assertEquals(1, settings.maxFps)
        // With the driving limit on, effectiveFps(driving = true) gives the lower of maxFps and
        // drivingFps: 8 and 10 give 8, 8 and 2 give 2; with the limit off it gives maxFps, 8.
        settings.maxFps = 8
        settings.drivingFps = 10
        assertEquals(8, settings.effectiveFps(driving = true))
        settings.drivingFps = 2
        assertEquals(2, settings.effectiveFps(driving = true))
        settings.drivingLimitEnabled = false
        assertEquals(8, settings.effectiveFps(driving = true))
        // The value is written straight to the preferences file after create, yet pressAction sees
        // it, and a name that no PressAction holds gives LAUNCH_TMAP.
        app.getSharedPreferences(MirrorSettings.PREFS_NAME, 0).edit().putString("press_action", "JUMP").commit()
        assertEquals(PressAction.LAUNCH_TMAP, settings.pressAction)
    }

    @Test
    fun frameGatePacesSkipsRepeatsAndRefreshes() {
        val gate = FrameGate()
        val a = ByteBuffer.allocate(4000)
        val b = ByteBuffer.allocate(4000).putInt(0, 7)
        // A new gate sends its first frame at once, at 1000.
        assertEquals(FrameGate.Decision.Send, gate.decide(1000, a))
        assertEquals(FrameGate.Decision.Wait(115), gate.decide(1010, a))  // 8 fps: 125 ms
        // At 1200 the 125 ms have passed, but a holds the same bytes as the last send, so it is
        // skipped; b differs in its first four bytes and is sent at the same moment.
        assertEquals(FrameGate.Decision.Skip, gate.decide(1200, a))
        assertEquals(FrameGate.Decision.Send, gate.decide(1200, b))
        // Unchanged b is sent again 1500 ms after its last send at 1200.
        assertEquals(FrameGate.Decision.Send, gate.decide(2700, b))  // forceRefreshMs
        // reset forgets the last send: without it, 2701 is only 1 ms after the send at 2700 and
        // would give Wait, as at 1010.
        gate.reset()
        assertEquals(FrameGate.Decision.Send, gate.decide(2701, b))
    }

    @Test
    fun dialMapperTurnsRowsIntoDirections() {
        // Rows 0 and 6 give the two directions, invert turns row 2 into CLOCKWISE, and rows -1, 3
        // and 7 give null.
        assertEquals(DialDirection.COUNTER_CLOCKWISE, DialMapper.map(0, invert = false))
        assertEquals(DialDirection.CLOCKWISE, DialMapper.map(6, invert = false))
        assertEquals(DialDirection.CLOCKWISE, DialMapper.map(2, invert = true))
        listOf(-1, 3, 7).forEach { assertNull(DialMapper.map(it, invert = false)) }
    }

    @Test
    fun mirrorViewIgnoresBookmarksTurnsOnThePromptAndLateFrames() {
        // calls records phone and listener calls in order; frames holds the view's frame callback
        // once the view starts the source.
        val calls = mutableListOf<String>()
        var frames: ((ByteArray) -> Unit)? = null
        val source = object : FrameSource {
            override val hasPermission = true
            override fun start(callback: (ByteArray) -> Unit) { frames = callback }
            override fun pause() {}
        }
        val phone = object : PhoneControl {
            override fun isAvailable() = true
            override fun zoom(zoomIn: Boolean) { calls += "zoom" }
            override fun press(action: PressAction) { calls += "press" }
        }
        val listener = object : MirrorView.Listener {
            override fun onEnter() {}
            override fun onExit() {}
            override fun onPermissionNeeded() { calls += "permission" }
        }
        // The layout is read from MirrorService.CAR_RESOURCES with a null remote, so model values
        // are not sent anywhere and stay on the model objects; single() needs the layout to hold
        // exactly one state.
        val carApp = RHMIApplication(null, 1)
            .loadFromXML(app.assets.open(MirrorService.CAR_RESOURCES).readBytes())
        val view = MirrorView(
            carApp.states.values.single(), source, phone, RHMIDimensions(800, 480), MirrorView.Texts("t", "p", "n"),
            { MirrorView.DialSettings(false, PressAction.BACK) }, listener,
        )
        view.initWidgets()
        val list = view.inputList
        // These helpers send what the car would: a dial turn to a row on the list's select action,
        // a press with its invokedBy on the list's action, and a focus change on the view's state.
        fun turn(row: Int) = carApp.onActionEvent(list.getSelectAction()!!.id, mapOf(RHMIApplication.ARG_LIST_INDEX to row))
        fun press(by: Int?) = carApp.onActionEvent(list.getAction()!!.id, mapOf(RHMIApplication.ARG_INVOKED_BY to by))
        val focus = { on: Boolean -> carApp.onHmiEvent(view.state.id, RHMIApplication.EVENT_FOCUS, mapOf(RHMIApplication.ARG_FOCUSED to on)) }

        focus(true)
        turn(5)  // 안내 화면에서는 회전 무시
        // The first frame arrives through the source's callback; only after it does a dial turn
        // act, and its bytes become the image model's value.
        frames!!(byteArrayOf(1))
        press(2)  // 북마크
        // A plain press, with no invokedBy, runs the press action and records "press".
        press(null)
        // Row 5, which was ignored before the frame, now records "zoom".
        turn(5)
        // The list also shows that no permission request was made, since the source reports the
        // permission as held.
        assertEquals(listOf("press", "zoom"), calls)

        // Once focus is lost, a late frame does not replace the image, which keeps the first
        // frame's bytes.
        focus(false)
        frames!!(byteArrayOf(2))
        assertArrayEquals(byteArrayOf(1), (view.image.getModel() as RHMIModel.RaImageModel).value)
    }
}
