/*
 * Decides for each frame whether to send it, wait or skip it. It checks the pacer's delay first,
 * then compares the sample hash with the last sent one, and it forces a send once forceRefreshMs
 * has passed.
 */
package kr.solvelin.mirror.capture

import java.nio.ByteBuffer

/**
 * "이 프레임을 보낼 것인가"를 결정한다 — FPS 제한과 중복 프레임 필터.
 *
 * 화면이 정적일 때의 전략:
 * - 입력이 안 들어와서 화면이 그대로면: 내용이 같으므로 스킵한다. 그래도 [forceRefreshMs]마다는
 *   보내서 클라이언트의 화면 동결을 막는다.
 * - 입력이 들어와 화면이 바뀌면: 내용이 달라지므로 즉시 통과한다.
 *
 * 스레드 안전하지 않다 — 캡처 스레드에서만 호출한다.
 */
class FrameGate(
    val pacer: FramePacer = FramePacer(),
    /** 내용이 같아도 이 간격마다 한 번은 보낸다. */
    val forceRefreshMs: Long = 1500,
) {
    sealed interface Decision {
        data object Send : Decision

        /** 너무 이르다 — [delayMs] 후에 다시 판단하면 된다. */
        data class Wait(val delayMs: Long) : Decision

        data object Skip : Decision
    }

    private var lastHash: Long? = null
    private var lastSentTime = 0L

    fun decide(now: Long, buffer: ByteBuffer): Decision {
        val wait = pacer.delayUntilNext(now)
        if (wait > 0) return Decision.Wait(wait)

        val hash = FrameDiff.sampleHash(buffer)
        // lastHash starts as null, so the first frame after construction or reset always counts as
        // changed. A skipped frame leaves both fields untouched.
        val changed = hash != lastHash
        val forceRefresh = now - lastSentTime >= forceRefreshMs

        if (!changed && !forceRefresh) return Decision.Skip

        lastHash = hash
        lastSentTime = now
        pacer.markSent(now)
        return Decision.Send
    }

    fun reset() {
        lastHash = null
        lastSentTime = 0
        pacer.reset()
    }
}
