/*
 * Global LiveData holders that services write and screens observe; each starts as idle, false,
 * zero or null until something updates it.
 */
package kr.solvelin.mirror.service

import androidx.lifecycle.MutableLiveData

/** 서비스 전체가 공유하는 관찰 가능한 상태. */
object MirrorStatus {
    // ─── 차량 ───
    val waiting            = MutableLiveData(false)
    val car                = MutableLiveData(Car.IDLE)
    val securityConnected  = MutableLiveData(false)

    // ─── 화면/주행 ───
    val projectionGranted  = MutableLiveData(false)  // 사용자가 화면 캡처를 허용했는지
    val driving            = MutableLiveData(false)
    val lastError          = MutableLiveData<String?>(null)
    val sentFps            = MutableLiveData(0)
    val screenSize         = MutableLiveData<String?>(null)

    /**
     * car starts at IDLE, and this enum lists the connection stages it can report.
     */
    enum class Car { IDLE, WAITING, CONNECTING, READY, MIRRORING, ERROR }
}
