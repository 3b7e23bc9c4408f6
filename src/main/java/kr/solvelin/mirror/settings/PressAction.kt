package kr.solvelin.mirror.settings

/** 휠을 눌렀을 때 할 일. */
enum class PressAction { LAUNCH_TMAP, BACK, HOME, TAP_CENTER, NONE }
