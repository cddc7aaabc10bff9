package kr.vallelia.schedulehelper

/** 버튼 스타일 종류. */
enum class BtnStyle { PRIMARY, SECONDARY, DANGER, TEXT }
