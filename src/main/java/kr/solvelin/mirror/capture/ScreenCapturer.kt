/*
 * Mirrors the screen through a MediaProjection virtual display into an ImageReader, filters the
 * frames with FrameGate, encodes them to JPEG and hands the bytes to the callback. Public methods
 * only post work to one handler thread, so display, reader and pending-image state is changed on
 * that thread in call order. Both start() and setProjection() lead to attach(), so the display is
 * created once a projection and a callback both exist. pause() keeps the display but detaches its
 * surface, while stopProjection() and shutdown() release everything.
 */
package kr.solvelin.mirror.capture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream

/**
 * 전용 핸들러 스레드 위에서 돌아가며 화면 프레임을 캡처한다.
 *
 * 프레임 전송 판단은 [FrameGate]가 담당하고, 이 클래스는 수명주기와 인코딩을 맡는다.
 */
class ScreenCapturer(
    /** 매 프레임 읽으므로 설정 변경이 즉시 반영된다. */
    private val settingsProvider: () -> Settings,
    private val onProjectionStopped: () -> Unit,
) : FrameSource {
    data class Settings(val jpegQuality: Int, val fps: Int)

    private val thread = HandlerThread("mirror-capture").apply { start() }
    private val handler = Handler(thread.looper)

    private var width = 800
    private var height = 480

    /**
     * Volatile because hasPermission reads it from any thread. It is only written inside handler
     * posts.
     */
    @Volatile
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var imageReader: ImageReader? = null

    /**
     * Cleared directly rather than through a post, so frames already queued on the handler see
     * null at once and stop there.
     */
    @Volatile
    private var callback: ((ByteArray) -> Unit)? = null

    private val gate = FrameGate()

    /** 내용이 같아 보류한 최신 Image 1개 — [FrameGate.forceRefreshMs] 뒤에 보낸다. */
    private var pendingImage: Image? = null

    private val jpegStream = ByteArrayOutputStream(256 * 1024)

    @Volatile
    private var lastFps = 0

    @Volatile
    private var lastSentTime = 0L

    /** 초당 실제 전송 프레임 수 — 2초 넘게 전송이 없으면 0. */
    val sentFps: Int get() = if (SystemClock.uptimeMillis() - lastSentTime > 2000) 0 else lastFps
    /**
     * Starts at 0, so the first send opens a window and reports 0 until a full second has passed.
     */
    private var fpsWindowStart = 0L
    private var fpsCounter = 0

    override val hasPermission: Boolean get() = projection != null

    fun setSize(width: Int, height: Int) {
        handler.post {
            if (this.width == width && this.height == height) return@post
            this.width = width
            this.height = height
            if (imageReader != null) recreateReader()
        }
    }

    fun setProjection(newProjection: MediaProjection) {
        handler.post {
            releaseDisplay()
            // The callback is unregistered before stop so that stopping the old projection cannot
            // reach projectionCallback. Its posted cleanup would otherwise null the new
            // projection.
            projection?.let {
                it.unregisterCallback(projectionCallback)
                it.stop()
            }
            newProjection.registerCallback(projectionCallback, handler)
            projection = newProjection
            if (callback != null) attach()
        }
    }

    override fun start(callback: (ByteArray) -> Unit) {
        this.callback = callback
        handler.post {
            // Resetting the gate lets the first frame after start pass both the pacer and the hash
            // check.
            gate.reset()
            attach()
        }
    }

    override fun pause() {
        callback = null
        handler.post {
            handler.removeCallbacks(poll)
            clearPending()
            // display/reader는 유지하고 surface만 뗀다.
            // 화면 공유 권한은 이 상태에서도 유효하다.
            display?.surface = null
        }
    }

    /** 화면 공유가 중지되었을 때 — 재선택 없이는 복구할 수 없다. */
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            Log.i(TAG, "화면 공유가 중지됨")
            handler.post {
                // onStop runs on the handler, because the callback was registered with it. The
                // cleanup is still posted, so onProjectionStopped fires before that cleanup runs.
                releaseDisplay()
                projection = null
            }
            onProjectionStopped()
        }
    }

    fun stopProjection() {
        callback = null
        handler.post {
            handler.removeCallbacks(poll)
            clearPending()
            releaseDisplay()
            projection?.let {
                it.unregisterCallback(projectionCallback)
                it.stop()
            }
            projection = null
        }
    }

    fun shutdown() {
        stopProjection()
        // Posted after the cleanup that stopProjection queued, so quitSafely lets that cleanup
        // finish before the looper ends.
        handler.post { thread.quitSafely() }
    }

    private fun recreateReader() {
        // The pending Image comes from the old reader, so it is closed before that reader is.
        clearPending()
        val old = imageReader
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3)
        reader.setOnImageAvailableListener({ onFrameAvailable() }, handler)
        imageReader = reader

        display?.let {
            it.resize(width, height, DPI)
            // pause() 중이면 surface를 붙이지 않는다 — 백그라운드에서 캡처가 새어나가지 않게.
            it.surface = if (callback != null) reader.surface else null
        }
        old?.close()
    }

    private fun attach() {
        val mp = projection ?: return
        if (imageReader == null) recreateReader()
        val reader = imageReader ?: return

        if (display == null) {
            display =
                try {
                    mp.createVirtualDisplay(
                        "f10-mirror",
                        width,
                        height,
                        DPI,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        reader.surface,
                        null,
                        handler,
                    )
                } catch (e: Exception) {
                    // 생성에 실패하면 화면 공유를 끝내고 중지를 알려 재요청으로 유도한다.
                    Log.w(TAG, "가상 디스플레이 생성 실패", e)
                    // This path stops the projection itself and reports the stop directly. The
                    // callback is removed first so that the stop is not reported a second time.
                    mp.unregisterCallback(projectionCallback)
                    try {
                        mp.stop()
                    } catch (e: Exception) {
                    }
                    projection = null
                    onProjectionStopped()
                    null
                }
        } else {
            // An existing display that pause() detached gets the current reader's surface back.
            display?.surface = reader.surface
        }
    }

    private fun clearPending() {
        // Cancelling the delayed refresh and closing the held Image together keeps refreshPending
        // from sending a frame that was already replaced or released.
        handler.removeCallbacks(refreshPending)
        pendingImage?.close()
        pendingImage = null
    }

    private fun releaseDisplay() {
        clearPending()
        display?.release()
        display = null
        imageReader?.close()
        imageReader = null
    }

    /** 이미지 콜백: 속도 제한 → 싼 해시로 중복 판정 → 통과하면 인코딩. */
    private fun onFrameAvailable() {
        val cb = callback ?: return

        val settings = settingsProvider()
        gate.pacer.fps = settings.fps
        val now = SystemClock.uptimeMillis()

        // The pacer is checked before acquiring, so the image stays in the reader. A single
        // delayed poll then retries and takes the newest frame. For example, at 8 fps with the
        // last send at 1000 and now at 1050, the poll runs after 75 ms.
        val wait = gate.pacer.delayUntilNext(now)
        if (wait > 0) {
            // 간격이 차지 않았으면 — 가장 최근 시도만 살아남게 바로 뒤에 다시 본다.
            handler.removeCallbacks(poll)
            handler.postDelayed(poll, wait)
            return
        }

        val image =
            try {
                imageReader?.acquireLatestImage()
            } catch (e: IllegalStateException) {
                // Acquiring throws if the reader is closed or already holds its image limit, and
                // the frame is then dropped.
                null
            } ?: return

        clearPending()

        try {
            // decide() gets the same now that the pacer just approved, so it never returns Wait
            // here.
            when (gate.decide(now, image.planes[0].buffer)) {
                FrameGate.Decision.Send -> {
                    cb(encode(image, settings.jpegQuality))
                    countFps(now)
                }
                is FrameGate.Decision.Wait -> Unit // 위에서 이미 처리
                FrameGate.Decision.Skip -> {
                    // 내용이 같다 — 느린 갱신으로 화면 동결을 막는다.
                    pendingImage = image
                    handler.postDelayed(refreshPending, gate.forceRefreshMs)
                    return
                }
            }
        } catch (e: Exception) {
            // 한 프레임 실패는 버리고 다음 프레임에 맡긴다. 메시지에는 예외 이름만 남긴다.
            Log.w(TAG, "프레임 처리 실패: ${e.javaClass.simpleName}")
        }
        image.close()
    }

    private val poll = Runnable { onFrameAvailable() }

    private val refreshPending = Runnable {
        // Sends the held frame without going through the gate, so lastHash and the gate's send
        // time stay as they were. Only the pacer and the fps counter are updated, and if the
        // callback is null the image is just closed.
        val img = pendingImage ?: return@Runnable
        pendingImage = null
        callback?.let { cb ->
            try {
                val now = SystemClock.uptimeMillis()
                cb(encode(img, settingsProvider().jpegQuality))
                gate.pacer.markSent(now)
                countFps(now)
            } catch (e: Exception) {
                Log.w(TAG, "보류 프레임 전송 실패: ${e.javaClass.simpleName}")
            }
        }
        img.close()
    }

    /**
     * For example, a window opened at 1000 has counted 7 sends. A send at 2010 publishes 7, opens
     * a new window at 2010 and counts itself as 1.
     */
    private fun countFps(now: Long) {
        lastSentTime = now
        if (now - fpsWindowStart >= 1000) {
            lastFps = fpsCounter
            fpsCounter = 0
            fpsWindowStart = now
        }
        fpsCounter++
    }

    private var paddedBitmap: Bitmap? = null

    /** 행 패딩을 잘라낸 출력 비트맵 — 크기가 바뀔 때만 새로 만든다. */
    private var outputBitmap: Bitmap? = null

    /**
     * ImageReader 버퍼를 Bitmap으로 올려 JPEG으로 압축한다.
     */
    private fun encode(image: Image, quality: Int): ByteArray {
        val plane = image.planes[0]
        // Rows can be wider than the image. With a rowStride of 3328 and a pixelStride of 4, each
        // row holds 832 pixels for an 800-wide image. The whole buffer is copied into an 832-wide
        // bitmap, which is then cropped by drawing it at the origin onto an 800-wide one.
        val paddedWidth = plane.rowStride / plane.pixelStride

        val bitmap =
            paddedBitmap?.takeIf { it.width == paddedWidth && it.height == image.height }
                ?: Bitmap.createBitmap(paddedWidth, image.height, Bitmap.Config.ARGB_8888).also { paddedBitmap = it }
        plane.buffer.rewind()
        bitmap.copyPixelsFromBuffer(plane.buffer)

        val out =
            if (paddedWidth == image.width) {
                bitmap
            } else {
                val cropped =
                    outputBitmap?.takeIf { it.width == image.width && it.height == image.height }
                        ?: Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888).also { outputBitmap = it }
                Canvas(cropped).drawBitmap(bitmap, 0f, 0f, null)
                cropped
            }

        // The stream is reused across frames. toByteArray returns a copy, so the next encode does
        // not change the caller's array.
        jpegStream.reset()
        out.compress(Bitmap.CompressFormat.JPEG, quality, jpegStream)
        return jpegStream.toByteArray()
    }

    companion object {
        private const val TAG = "ScreenCapturer"

        /** 가상 디스플레이 밀도. */
        private const val DPI = 160
    }
}
