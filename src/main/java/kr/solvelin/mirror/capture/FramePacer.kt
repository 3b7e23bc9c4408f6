/*
 * Limits sends to the target fps by remembering when the last frame was sent.
 */
package kr.solvelin.mirror.capture

/**
 * 목표 FPS로 전송 빈도를 제한한다.
 *
 * 너무 짧은 간격의 연속 전송만 막아 인코딩과 네트워크가 폭주하지 않게 한다.
 */
class FramePacer(var fps: Int = 8) {
    /**
     * Half of Long.MIN_VALUE keeps the sum in delayUntilNext from overflowing and makes it
     * negative, so the first call returns 0.
     */
    private var lastFrameTime = Long.MIN_VALUE / 2

    val minFrameIntervalMs: Long get() = 1000L / fps.coerceAtLeast(1)

    /** [now] 시각에 프레임을 전송할 수 있으면 0, 아니면 기다려야 할 시간(ms). */
    fun delayUntilNext(now: Long): Long = (lastFrameTime + minFrameIntervalMs - now).coerceAtLeast(0)

    fun markSent(now: Long) {
        lastFrameTime = now
    }

    fun reset() {
        lastFrameTime = Long.MIN_VALUE / 2
    }
}
