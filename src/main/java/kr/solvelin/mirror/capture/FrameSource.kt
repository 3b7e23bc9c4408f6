package kr.solvelin.mirror.capture

/**
 * 화면 프레임을 만드는 출처의 계약. 수명주기(권한 보유 여부, 시작, 멈춤)만 노출한다.
 */
interface FrameSource {
    /** 화면 공유 권한이 아직 유효하면 true — false면 사용자 재동의가 필요하다. */
    val hasPermission: Boolean

    /** 캡처를 시작한다. 인코딩된 JPEG 프레임이 콜백으로 전달된다(백그라운드 스레드). */
    fun start(callback: (ByteArray) -> Unit)

    /** 캡처를 멈춘다. */
    fun pause()
}
