/*
 * Robolectric tests of mirroring against a simulated 800×400 head unit. setUp wraps the display
 * manager's binder in a proxy that records the surface of the virtual display the capture draws
 * into, then attaches the car and finds its single state with one image and one list. mirrorAFrame
 * takes the whole path: focus the state, grant capture through ScreenCaptureRequestActivity, pass
 * the resulting start command to the service, post a frame, and read the JPEG the car receives.
 * SystemFrame supplies that frame's pixels, and Projection lets a test end the capture.
 */
package kr.solvelin.mirror

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PathMeasure
import android.hardware.display.DisplayManagerGlobal
import android.hardware.display.IDisplayManager
import android.hardware.display.VirtualDisplayConfig
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Bundle
import android.view.Surface
import android.view.WindowManager
import de.bmw.idrive.CarHeadUnit
import io.bimmergestalt.idriveconnectkit.rhmi.RHMIComponent
import io.bimmergestalt.idriveconnectkit.rhmi.RHMIModel
import io.bimmergestalt.idriveconnectkit.rhmi.RHMIProperty.PropertyId
import io.bimmergestalt.idriveconnectkit.rhmi.RHMIState
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import kr.solvelin.mirror.TestCar.app
import kr.solvelin.mirror.TestCar.await
import kr.solvelin.mirror.TestCar.idle
import kr.solvelin.mirror.control.AppLauncher
import kr.solvelin.mirror.control.ControlAccessibilityService
import kr.solvelin.mirror.service.MirrorService
import kr.solvelin.mirror.service.MirrorStatus
import kr.solvelin.mirror.settings.MirrorSettings
import kr.solvelin.mirror.settings.PressAction
import kr.solvelin.mirror.ui.ScreenCaptureRequestActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowImageReader::class, MirroringTest.SystemFrame::class])
class MirroringTest {
    /**
     * The system's side of the capture surface. Robolectric's native ImageReader hands its last
     * buffer out again on every acquire, so acquireLatestImage never returns; its plain one counts
     * the frames posted to the surface and has no pixels. Each frame that the system posts is
     * [FRAME_RGBA], mid grey, over the whole image.
     */
    @Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
    class SystemFrame : ShadowImageReader.ShadowSurfaceImage() {
        /**
         * The real SurfaceImage. It gives access to its nested SurfacePlane class and is the outer
         * instance that the plane's constructor takes.
         */
        @RealObject
        private lateinit var image: Any

        @Implementation override fun getWidth() = super.getWidth()
        @Implementation override fun getHeight() = super.getHeight()
        @Implementation override fun getFormat() = super.getFormat()

        /**
         * Always returns one plane, whatever count, format and usage are passed: a direct buffer
         * of width×height×4 bytes filled with FRAME_RGBA, with a row stride of width×4 and a pixel
         * stride of 4. At 800×400 that is 1,280,000 bytes and a 3,200-byte row stride.
         */
        @Implementation
        fun nativeCreatePlanes(count: Int, format: Int, usage: Long): Any {
            val buffer = ByteBuffer.allocateDirect(width * height * 4)
            repeat(width * height) { buffer.putInt(FRAME_RGBA) }
            // The putInt calls leave the position at the end; rewind lets readers start at byte 0.
            buffer.rewind()
            // SurfacePlane is not part of the public SDK, so it is loaded by name through the
            // image's own class loader.
            val plane = Class.forName(image.javaClass.name + "\$SurfacePlane", true, image.javaClass.classLoader)
            return java.lang.reflect.Array.newInstance(plane, 1).also {
                java.lang.reflect.Array.set(it, 0, ReflectionHelpers.callConstructor(
                    plane, ClassParameter(image.javaClass, image), ClassParameter.from(Int::class.java, width * 4),
                    ClassParameter.from(Int::class.java, 4), ClassParameter.from(ByteBuffer::class.java, buffer),
                ))
            }
        }

        companion object {
            /**
             * The literal is beyond Int.MAX_VALUE and so is a Long; toInt keeps the same 32 bits.
             */
            const val FRAME_RGBA = 0x808080FF.toInt()
        }
    }

    /** The system's side of a granted screen capture. */
    private class Projection : IMediaProjection.Stub() {
        var callback: IMediaProjectionCallback? = null
        /**
         * Keeps the callback so a test can end the capture itself through callback.onStop.
         */
        override fun start(cb: IMediaProjectionCallback) { callback = cb }
        override fun stop() {}
        override fun canProjectAudio() = false
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        /**
         * Returns the flags unchanged and reports itself valid, so virtual display creation goes
         * ahead.
         */
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(cb: IMediaProjectionCallback) {}
        override fun unregisterCallback(cb: IMediaProjectionCallback) {}
        override fun getLaunchCookie() = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: android.app.ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(id: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(id: Int) {}
    }

    /**
     * Its size must match both the virtual display and the decoded frame, 800x400.
     */
    private val car = CarHeadUnit(800, 400)
    private val projection = Projection()
    private lateinit var service: ServiceController<MirrorService>
    private lateinit var state: RHMIState
    private lateinit var image: RHMIComponent.Image
    private lateinit var list: RHMIComponent.List

    /** The surface that the capture's virtual display draws into now, and its size. */
    @Volatile
    private var surface: Surface? = null
    private var displaySize = ""

    @Before
    fun setUp() {
        val global = DisplayManagerGlobal.getInstance()
        val real = ReflectionHelpers.getField<IDisplayManager>(global, "mDm")
        ReflectionHelpers.setField(global, "mDm", Proxy.newProxyInstance(
            IDisplayManager::class.java.classLoader, arrayOf(IDisplayManager::class.java)
        ) { _, method, args ->
            when (method.name) {
                "createVirtualDisplay" -> (args[0] as VirtualDisplayConfig).let {
                    surface = it.surface
                    displaySize = "${it.width}x${it.height}"
                }
                "setVirtualDisplaySurface" -> surface = args[1] as Surface?
            }
            // A method with no arguments gets null args, which become an empty array before the
            // call goes on to the real display manager.
            method.invoke(real, *(args ?: emptyArray()))
        })
        TestCar.installSecurityApp()
        service = TestCar.attach(car)
        await(MirrorStatus.Car.READY)
        state = car.app!!.states.values.single()
        image = state.componentsList.filterIsInstance<RHMIComponent.Image>().single()
        list = state.componentsList.filterIsInstance<RHMIComponent.List>().single()
    }

    @After
    fun tearDown() {
        // The instance is static, so a test's accessibility service is destroyed here to keep it
        // from reaching the next test.
        ControlAccessibilityService.instance?.onDestroy()
        service.destroy()
        car.remove()
    }

    /** The activities started since the last call. */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity?.component?.className }.toList()

    /** The system posts one frame to the capture's display. */
    private fun drawFrame() {
        // Locking and posting one canvas makes the ImageReader see one frame, whose pixels come
        // from SystemFrame.
        surface!!.unlockCanvasAndPost(surface!!.lockCanvas(null))
    }

    /** Focuses the mirror state, grants the capture that it asks for and waits for a frame on the car. */
    private fun mirrorAFrame(): ByteArray {
        car.focus(state.id, true)
        idle()
        val request = Robolectric.buildActivity(ScreenCaptureRequestActivity::class.java).setup().get()
        val result = Intent().putExtras(Bundle().apply {
            // The projection binder goes under the platform's media projection extra, from which
            // getMediaProjection builds the projection.
            putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection)
        })
        shadowOf(request).receiveResult(shadowOf(request).nextStartedActivity, Activity.RESULT_OK, result)
        // The started service is only recorded, so the test passes its ACTION_PROJECTION intent to
        // the running service itself.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        await(MirrorStatus.Car.MIRRORING) { surface != null }
        drawFrame()
        // Waits until the car's image model holds bytes, which is the JPEG sent from the frame.
        await(MirrorStatus.Car.MIRRORING) { car.data(image.getModel()!!.id) is ByteArray }
        return car.data(image.getModel()!!.id) as ByteArray
    }

    /**
     * The prompt shows when the image is hidden and the list holds exactly one row, the permission
     * prompt text.
     */
    private fun promptShows() = car.property(image.id, PropertyId.VISIBLE) == false &&
        (car.data(list.getModel()!!.id) as RHMIModel.RaListModel.RHMIListConcrete).rows.single()[0] ==
        app.getString(R.string.car_permission_prompt)

    @Test
    fun grantedCaptureSendsJpegFramesOfTheCarScreenUntilTheProjectionStops() {
        car.focus(state.id, true)
        idle()
        // Focus without a granted capture starts the request activity once and shows the prompt.
        assertEquals(listOf(ScreenCaptureRequestActivity::class.java.name), started())
        assertTrue(promptShows())

        val jpeg = mirrorAFrame()
        val frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals("800x400", "${frame.width}x${frame.height}")
        assertEquals("800x400", displaySize)
        val pixel = frame.getPixel(400, 200)
        // Each channel of the centre pixel must be 128 within ±4, which allows for JPEG loss.
        listOf(Color.red(pixel), Color.green(pixel), Color.blue(pixel)).forEach { assertEquals(128f, it.toFloat(), 4f) }
        assertEquals(true, car.property(image.id, PropertyId.VISIBLE))
        assertEquals(true, MirrorStatus.projectionGranted.value)

        // Ending the projection must clear projectionGranted and bring the prompt back while the
        // state stays MIRRORING.
        projection.callback!!.onStop()
        await(MirrorStatus.Car.MIRRORING) { MirrorStatus.projectionGranted.value == false }
        assertTrue(promptShows())
        // Drains earlier starts, so the next check sees only the start that the press causes.
        started()
        car.press(list)
        assertEquals(listOf(ScreenCaptureRequestActivity::class.java.name), started())
    }

    @Test
    fun losingFocusPausesTheCapture() {
        mirrorAFrame()
        car.focus(state.id, false)
        // Losing focus must detach the display surface and return the status to READY.
        await(MirrorStatus.Car.READY) { surface == null }
    }

    @Test
    fun dialTurnsPinchAndPressDoesThePressAction() {
        val a11y = Robolectric.buildService(ControlAccessibilityService::class.java).create().get()
        // onServiceConnected is protected, so it is called by reflection to register the
        // accessibility service.
        ReflectionHelpers.callInstanceMethod<Unit>(a11y, "onServiceConnected")
        mirrorAFrame()
        val settings = MirrorSettings.create(app)

        /** How far the first finger ends from where it starts: positive when it moves right. */
        fun pinchAfterRow(row: Int): Float {
            car.selectRow(list, row)
            val stroke = shadowOf(a11y).gesturesDispatched.last().description().getStroke(0)
            val measure = PathMeasure(stroke.path, false)
            // Positions at path length 0 and at the full length are the stroke's start and end
            // points.
            val start = FloatArray(2).also { measure.getPosTan(0f, it, null) }
            val end = FloatArray(2).also { measure.getPosTan(measure.length, it, null) }
            return end[0] - start[0]
        }
        assertTrue(pinchAfterRow(5) < 0)  // 뒤 행: 손가락을 벌려 확대
        assertTrue(pinchAfterRow(1) > 0)
        settings.invertDial = true
        // With invertDial set, row 5 now pinches the other way; the settings lambda is read again
        // on each selection.
        assertTrue(pinchAfterRow(5) > 0)
        // Three gestures, one for each row selection.
        assertEquals(3, shadowOf(a11y).gesturesDispatched.size)

        settings.pressAction = PressAction.HOME
        car.press(list)
        // With PressAction.HOME, pressing the list performs the global Home action and no gesture.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(a11y).globalActionsPerformed)
    }

    @Test
    fun enteringShowsTheOverlayAndLaunchesTmapAndLeavingRemovesIt() {
        // Overlay permission granted and the first TMAP package installed, so entering can show
        // the overlay and launch TMAP.
        ShadowSettings.setCanDrawOverlays(true)
        TestCar.install(AppLauncher.TMAP_PACKAGES.first())
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))

        car.focus(state.id, true)
        idle()
        assertTrue(started().contains("${AppLauncher.TMAP_PACKAGES.first()}.Main"))
        // Exactly one overlay window, locked to sensor landscape with FLAG_KEEP_SCREEN_ON set.
        val overlay = windows.views.single().layoutParams as WindowManager.LayoutParams
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, overlay.screenOrientation)
        assertTrue(overlay.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        car.focus(state.id, false)
        idle()
        // Losing focus removes the overlay and returns the status from MIRRORING to READY.
        assertTrue(windows.views.isEmpty())
        assertEquals(MirrorStatus.Car.READY, MirrorStatus.car.value)
    }
}
