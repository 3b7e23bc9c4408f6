package kr.solvelin.mirror.control

/** 돌림다이얼의 회전 방향. */
enum class DialDirection { CLOCKWISE, COUNTER_CLOCKWISE }
