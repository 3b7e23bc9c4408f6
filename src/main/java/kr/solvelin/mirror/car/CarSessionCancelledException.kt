package kr.solvelin.mirror.car

/** 차량 세션 취소 신호 — [CarThread]가 잡아 오류 없이(onFinished(null)) 조용히 종료한다. */
class CarSessionCancelledException : RuntimeException("car session cancelled")
