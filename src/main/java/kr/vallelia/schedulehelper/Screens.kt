/*
 * Turns a yyyy-MM-dd date and an optional time into a Korean month, day and weekday label, with
 * fixed text when the date has another shape.
 */
package kr.vallelia.schedulehelper

import java.util.Calendar

private val DAYS = arrayOf("일", "월", "화", "수", "목", "금", "토")

/** 사람이 읽는 날짜 (예: "6월 24일 (수) 14:30"). */
fun prettyWhen(date: String, time: String): String {
    val m = Regex("(\\d{4})-(\\d{2})-(\\d{2})").matchEntire(date) ?: return "날짜 미정"
    val (y, mo, d) = m.destructured
    val cal = Calendar.getInstance()
    // Calendar months are zero-based, so "06" is set as 5.
    cal.set(y.toInt(), mo.toInt() - 1, d.toInt())
    // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one indexes DAYS.
    val dow = DAYS[cal.get(Calendar.DAY_OF_WEEK) - 1]
    return "${mo.toInt()}월 ${d.toInt()}일 ($dow)" + (if (time.isNotEmpty()) " $time" else "")
}
