package kr.solvelin.mirror.car

import android.os.Handler
import android.os.Looper
import android.util.Log

import de.bmw.idrive.BMWRemoting

import org.apache.etch.util.TimeoutException

/** 차량 작업 전용 Looper 스레드 — 이 스레드에서 `Looper.prepare()` → 핸들러 등록 → [runnable] 실행 →
 *  `Looper.loop()` 순서로 돌고, 루프가 끝나면 [onFinished]를 부른다.
 *
 *  전형적인 사용법:
 *
 *      val t = CarThread("CarServiceThread", { runSession() }, { error -> cleanup(error) })
 */
class CarThread(
    name: String,
    private var runnable: () -> Unit,
    /** 루프가 끝난 뒤 이 스레드에서 호출된다. 잡힌 예외를 받으며, 정상 종료나 세션 취소,
     *  그 밖의 Throwable(다시 던져짐)일 땐 null을 받는다. */
    private val onFinished: (Throwable?) -> Unit,
) : Thread(name) {

    /**
     * Volatile because post() and quitSafely() read it from other threads. It is null before run()
     * sets it and after the thread finishes.
     */
    @Volatile
    var handler: Handler? = null
        private set

    init {
        // A daemon thread does not keep the process alive if the loop is never quit.
        isDaemon = true
    }

    override fun run() {
        var exceptional: Throwable? = null
        try {
            Looper.prepare()
            val looper = Looper.myLooper()!!
            handler = Handler(looper)

            // This runs on this thread before the loop starts, so anything it throws ends the
            // thread without the loop ever running.
            runnable()
            // 루프가 도는 동안 runnable이 캡처한 객체를 붙잡지 않도록 비운다.
            runnable = {}

            Looper.loop()
        } catch (timeout: TimeoutException) {
            Log.i(TAG, "차량 통신 시간 초과로 종료")
            exceptional = timeout
        } catch (security: BMWRemoting.SecurityException) {
            Log.w(TAG, "차량 로그인 거부: ${security.message}")
            exceptional = security
        } catch (service: BMWRemoting.ServiceException) {
            Log.i(TAG, "차량 서비스 오류로 종료: ${service.message}")
            exceptional = service
        } catch (_: CarSessionCancelledException) {
            Log.i(TAG, "차량 세션 취소됨")
        } catch (e: Exception) {
            Log.i(TAG, "스레드 종료: ${e.javaClass.simpleName}: ${e.message}")
            exceptional = e
        } finally {
            runnable = {}
            // Cleared before onFinished, so any post() from then on is silently dropped.
            handler = null
            onFinished(exceptional)
        }
    }

    /**
     * A no-op when the handler is null, which is both before run() starts and after the thread
     * ends.
     */
    fun post(block: () -> Unit) {
        handler?.post(block)
    }

    fun quitSafely() {
        handler?.looper?.quitSafely()
    }

    companion object {
        private const val TAG = "CarThread"
    }
}
