/*
 * The foreground service that waits for the car and holds the car session. The session runs on a
 * CarThread: connect to the car that the attach broadcast named, log in through the phone's security
 * service, build the car app from the car resources and hand its mirror state to a MirrorView. The
 * service is the view's Listener and owns the ScreenCapturer that feeds it.
 */
package kr.solvelin.mirror.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import java.io.IOException

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import io.bimmergestalt.idriveconnectkit.IDriveConnection
import io.bimmergestalt.idriveconnectkit.RHMIDimensions
import io.bimmergestalt.idriveconnectkit.android.IDriveConnectionReceiver
import io.bimmergestalt.idriveconnectkit.android.security.SecurityAccess

import kr.solvelin.mirror.R
import kr.solvelin.mirror.capture.ScreenCapturer
import kr.solvelin.mirror.car.CarSessionCancelledException
import kr.solvelin.mirror.car.CarThread
import kr.solvelin.mirror.car.MirrorView
import kr.solvelin.mirror.control.AccessibilityPhoneControl
import kr.solvelin.mirror.control.AppLauncher
import kr.solvelin.mirror.settings.MirrorSettings
import kr.solvelin.mirror.ui.ScreenCaptureRequestActivity

class MirrorService : Service(), MirrorView.Listener {

    private lateinit var settings: MirrorSettings
    private lateinit var capturer: ScreenCapturer
    private lateinit var overlay: MirrorOverlay
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var carThread: CarThread? = null

    @Volatile
    private var connection: IDriveConnection? = null

    @Volatile
    private var mirrorView: MirrorView? = null

    /**
     * Set once, in onDestroy. checkCancelled reads it between the blocking car calls, and
     * onSessionFinished leaves the status alone when it is set.
     */
    @Volatile
    private var stopped = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        settings = MirrorSettings.create(this)
        overlay = MirrorOverlay(this)
        // The first lambda runs each time the capturer asks for settings, so a new JPEG quality or
        // a change in the driving flag takes effect during a running session. The second lambda
        // runs when the projection ends.
        capturer = ScreenCapturer({
            ScreenCapturer.Settings(
                settings.jpegQuality, settings.effectiveFps(MirrorStatus.driving.value == true)
            )
        }) {
            // postValue, unlike setting value directly, may be called from any thread.
            MirrorStatus.projectionGranted.postValue(false)
            mirrorView?.onPermissionLost()
        }
        // ContextCompat.startForegroundService, used in start, requires the service to call
        // startForeground soon after it is created.
        startForeground(NOTIFICATION_ID, notification())
        MirrorStatus.waiting.value = true
        MirrorStatus.car.value = MirrorStatus.Car.WAITING
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, which a START_STICKY restart can deliver, has a null action, so it falls
        // to the else branch together with ACTION_START.
        when (intent?.action) {
            ACTION_STOP -> {
                // Stored in settings so the main screen no longer restarts waiting, not just
                // stopped for now.
                settings.waitingEnabled = false
                stopSelf()
            }
            ACTION_PROJECTION -> {
                @Suppress("DEPRECATION")
                val data = intent.getParcelableExtra<Intent>(EXTRA_DATA) ?: return START_STICKY
                // If the result code extra is absent it defaults to 0. A null projection leaves
                // projectionGranted unchanged.
                getSystemService(MediaProjectionManager::class.java)
                    .getMediaProjection(intent.getIntExtra(EXTRA_RESULT, 0), data)?.let {
                        capturer.setProjection(it)
                        MirrorStatus.projectionGranted.value = true
                    }
            }
            else -> startSession()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Set first, so that once the car thread sees the cancellation or the failed call that
        // disconnect causes, onSessionFinished returns before it can report ERROR.
        stopped = true
        carThread?.quitSafely()
        // connection is null if the session never got as far as connecting.
        connection?.remote?.disconnect()
        mainHandler.removeCallbacks(fpsUpdater)
        capturer.shutdown()
        overlay.hide()
        MirrorStatus.waiting.value = false
        MirrorStatus.car.value = MirrorStatus.Car.IDLE
        MirrorStatus.sentFps.value = 0
        MirrorStatus.projectionGranted.value = false  // shutdown은 중지를 알리지 않는다
        super.onDestroy()
    }

    /** 연결 방송이 남긴 차량 주소가 있고 세션이 없을 때만 새 세션을 연다. */
    private fun startSession() {
        // With no car address recorded, the service simply stays in WAITING until a later start
        // command.
        val host = IDriveConnectionReceiver.host ?: return
        val port = IDriveConnectionReceiver.port ?: return
        // Only one session at a time: repeated start commands while a session exists are ignored.
        if (carThread != null) return
        // 스레드가 곧바로 끝나도 onSessionFinished가 비울 수 있게 시작 전에 기록한다.
        val thread = CarThread("CarServiceThread", { runSession(host, port) }, ::onSessionFinished)
        carThread = thread
        thread.start()
    }

    /**
     * Runs on the CarThread. Any exception thrown here, including a refused login, reaches
     * onSessionFinished as its error.
     */
    private fun runSession(host: String, port: Int) {
        MirrorStatus.lastError.postValue(null)
        MirrorStatus.car.postValue(MirrorStatus.Car.CONNECTING)
        val security = SecurityAccess(this)
        // Reported as it is. The login is still attempted without the security service, and the
        // car then refuses it.
        MirrorStatus.securityConnected.postValue(security.isConnected)

        // Stored before login so that onDestroy can disconnect a session that is still being set
        // up.
        val car = IDriveConnection.connect(host, port).also { connection = it }
        checkCancelled()
        car.remote.login(security.signChallenge(car.remote.loginChallenge()))
        checkCancelled()
        val app = car.createApp(assets.open(CAR_RESOURCES).use { it.readBytes() })
        // The visible size comes from the car's capabilities. For example, a 1280×480 head unit
        // yields "1280x480" and a capture of that size.
        val dimensions = RHMIDimensions.create(car.remote.capabilities())
        MirrorStatus.screenSize.postValue("${dimensions.visibleWidth}x${dimensions.visibleHeight}")
        capturer.setSize(dimensions.visibleWidth, dimensions.visibleHeight)

        car.carDataListener = { name, value ->
            if (name == CAR_DATA_DRIVING) MirrorStatus.driving.postValue(value.toBoolean())
        }
        car.remote.subscribeCarData(CAR_DATA_DRIVING)

        val texts = MirrorView.Texts(
            getString(R.string.car_title),
            getString(R.string.car_permission_prompt),
            getString(R.string.car_neutral_row),
        )
        // The first RHMI state for which MirrorView.fits returns true is used. If there is none,
        // first throws and the session ends with an error. The DialSettings lambda is read on each
        // use, so changed dial settings apply at once.
        mirrorView = MirrorView(
            app.states.values.first { MirrorView.fits(it) }, capturer, AccessibilityPhoneControl(this),
            dimensions, texts, { MirrorView.DialSettings(settings.invertDial, settings.pressAction) }, this,
        ).apply { initWidgets() }
        // The last check, so that a service stopped during setup never reports READY.
        checkCancelled()
        MirrorStatus.car.postValue(MirrorStatus.Car.READY)
    }

    private fun checkCancelled() {
        // CarThread passes this exception to its finish callback as a null error, not as a
        // failure.
        if (stopped) throw CarSessionCancelledException()
    }

    /** 서비스가 멈춘 뒤라면 아무것도 바꾸지 않는다. 오류 없이 끝난 세션은 다시 대기로 돌아간다. */
    private fun onSessionFinished(error: Throwable?) {
        // The references are cleared before the stopped check, so they are dropped even after the
        // service has stopped.
        carThread = null
        mirrorView = null
        connection = null
        if (stopped) return
        if (error != null) {
            Log.w(TAG, "차량 세션 오류", error)
            MirrorStatus.lastError.postValue(error.message ?: error.javaClass.simpleName)
            MirrorStatus.car.postValue(MirrorStatus.Car.ERROR)
        } else {
            MirrorStatus.car.postValue(MirrorStatus.Car.WAITING)
        }
    }

    // ── MirrorView.Listener ──

    override fun onEnter() {
        MirrorStatus.car.postValue(MirrorStatus.Car.MIRRORING)
        overlay.show(settings.landscapeLock, settings.keepScreenOn)
        if (settings.autoLaunchTmap) AppLauncher.launchTmap(this)
        // Starts the once-a-second fpsUpdater loop. onExit and onDestroy remove it.
        mainHandler.post(fpsUpdater)
    }

    override fun onExit() {
        mainHandler.removeCallbacks(fpsUpdater)
        MirrorStatus.car.postValue(MirrorStatus.Car.READY)
        overlay.hide()
    }

    override fun onPermissionNeeded() {
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        startActivity(
            Intent(this, ScreenCaptureRequestActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * Copies capturer.sentFps into the status, then reposts itself 1000 ms later until
     * removeCallbacks stops it.
     */
    private val fpsUpdater = object : Runnable {
        override fun run() {
            MirrorStatus.sentFps.value = capturer.sentFps
            mainHandler.postDelayed(this, 1000)
        }
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists with the same ID has no further effect, so
        // calling this again is harmless.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW)
        )
        // The Stop action comes back through onStartCommand as ACTION_STOP, which also turns
        // waiting off. FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        val stop = PendingIntent.getService(
            this, 0, Intent(this, MirrorService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.status_waiting))
            .setOngoing(true)
            .addAction(0, getString(R.string.notification_stop), stop)
            .build()
    }

    companion object {
        private const val TAG = "MirrorService"
        /**
         * onStartCommand does not match ACTION_START by name; it reaches startSession through the
         * else branch.
         */
        const val ACTION_START = "kr.solvelin.mirror.START"
        const val ACTION_STOP = "kr.solvelin.mirror.STOP"
        private const val ACTION_PROJECTION = "kr.solvelin.mirror.PROJECTION"
        private const val EXTRA_RESULT = "result"
        private const val EXTRA_DATA = "data"
        private const val CHANNEL_ID = "mirror"
        private const val NOTIFICATION_ID = 1
        private const val CAR_DATA_DRIVING = "driving.isDriving"

        /** 차량 앱을 만드는 RHMI 레이아웃 설명. */
        const val CAR_RESOURCES = "car/ui_description.xml"

        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context, Intent(context, MirrorService::class.java).setAction(ACTION_START)
            )
        }

        fun stop(context: Context) {
            // Unlike the notification's Stop action, this leaves settings.waitingEnabled
            // unchanged.
            context.stopService(Intent(context, MirrorService::class.java))
        }

        /** 사용자가 허용한 화면 캡처 결과를 서비스에 넘긴다. */
        fun grantProjection(context: Context, resultCode: Int, data: Intent) {
            // Arrives in onStartCommand as ACTION_PROJECTION, with the consent result code and the
            // data Intent as extras.
            context.startService(
                Intent(context, MirrorService::class.java).setAction(ACTION_PROJECTION)
                    .putExtra(EXTRA_RESULT, resultCode).putExtra(EXTRA_DATA, data)
            )
        }

        fun hasCarResources(context: Context): Boolean = try {
            // The asset is opened only to test that it exists; a missing file throws IOException,
            // which gives false.
            context.assets.open(CAR_RESOURCES).close()
            true
        } catch (e: IOException) {
            false
        }
    }
}
