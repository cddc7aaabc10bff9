/*
 * Reads the device's writable calendars through the CalendarContract provider and inserts events
 * described by a JSON object into one of them. list filters and sorts calendars using typeLabel,
 * and find and insert both go through list, so a calendar left out there can never receive events.
 * insert turns the date and times into milliseconds and checks the target calendar for an existing
 * event with the same start and a matching normalized title. It then writes the event, adds a
 * reminder for timed events, and returns a JSON result in both cases.
 */
package kr.vallelia.schedulehelper

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

// 기기(로컬+계정) 캘린더에 일정 등록. 로컬 CalendarContract provider를 직접 쓴다.
// READ/WRITE_CALENDAR 권한 필요.
object DeviceCal {
    /**
     * Holds one calendar row; label puts the typeLabel category before the display name, e.g. "구글
     * · 일정".
     */
    data class Cal(val id: Long, val name: String, val account: String, val type: String, val color: Int) {
        val label get() = typeLabel(type, account) + " · " + name
    }

    /**
     * hasPermission passes only when both of these are granted.
     */
    val permissions = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

    fun hasPermission(ctx: Context): Boolean =
        permissions.all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    // 계정/프로바이더에서 사람이 읽을 수 있는 캘린더 종류 라벨을 만든다.
    fun typeLabel(type: String, account: String): String = when {
        type == "com.google" -> "구글"
        // These substring tests are case-sensitive, unlike the later ones, and since the when
        // stops at the first match, a type containing both "samsung" and "caldav" is labelled 삼성.
        type.contains("osp") || type.contains("samsung") -> "삼성"
        type == "LOCAL" || type.equals("local", true) -> "휴대폰"
        account.contains("icloud", true) || type.contains("icloud", true) -> "iCloud"
        type.contains("exchange", true) || type.contains("microsoft", true) ||
            type.contains("outlook", true) -> "Outlook"
        type.contains("caldav", true) || type.contains("bitfire", true) -> "CalDAV"
        else -> "기타"
    }

    fun list(ctx: Context): List<Cal> {
        // Without both permissions no query runs, so find returns null and insert fails with its
        // not-found error.
        if (!hasPermission(ctx)) return emptyList()
        val out = mutableListOf<Cal>()
        val proj = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.CALENDAR_COLOR
        )
        try {
            // Only visible calendars with at least contributor access are returned, which leaves
            // out read-only calendars.
            ctx.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI, proj,
                "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ? AND ${CalendarContract.Calendars.VISIBLE} = 1",
                arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()), null
            )?.use { c ->
                while (c.moveToNext()) {
                    // Rows without a display name are skipped; a null account name or type is
                    // stored as an empty string.
                    val name = c.getString(1) ?: continue
                    // 시스템 공휴일/생일 캘린더는 제외
                    if (name.contains("holiday", true) || name.contains("공휴일") || name.contains("생일")) continue
                    out.add(Cal(c.getLong(0), name, c.getString(2) ?: "", c.getString(3) ?: "", c.getInt(4)))
                }
            }
        } catch (e: SecurityException) {
            // 권한 오류 시 그때까지 모은 캘린더만 사용한다.
        }
        val order = listOf("삼성", "휴대폰", "구글", "iCloud", "Outlook", "CalDAV", "기타")
        // Sorts by the label's position in order, then by name; every label typeLabel can return
        // is in order, so indexOf is never -1 here.
        return out.sortedWith(compareBy({ order.indexOf(typeLabel(it.type, it.account)) }, { it.name }))
    }

    /**
     * Runs the full provider query on every call instead of caching.
     */
    fun find(ctx: Context, id: Long): Cal? = list(ctx).find { it.id == id }

    // 종일 일정은 UTC 자정 기준, 시간 일정은 KST 기준으로 등록한다.
    // 설명에는 등록자/연락처/내용과 끝 서명 줄을 넣는다.
    // 중복 방지: 같은 캘린더+시작시각의 기존 일정 제목이 정규화 결과로 같으면 등록하지 않고 "중복" 결과를 반환.
    @Throws(JSONException::class)
    fun insert(ctx: Context, calId: Long, ev: JSONObject, registrant: String, durationMin: Int = 60, reminderMin: Int = 60): JSONObject {
        val cal = find(ctx, calId) ?: throw RuntimeException("휴대폰 캘린더를 찾을 수 없습니다 (권한 또는 캘린더 확인).")
        // The date must be exactly yyyy-MM-dd; a missing or differently shaped value throws.
        val dm = Regex("(\\d{4})-(\\d{2})-(\\d{2})").matchEntire(ev.optString("date"))
            ?: throw RuntimeException("날짜가 없습니다.")
        val (y, mo, d) = dm.destructured
        // Hours may have one or two digits; any other format gives null, and a null start makes
        // the event all-day.
        val st = Regex("(\\d{1,2}):(\\d{2})").matchEntire(ev.optString("start_time"))
        val et = Regex("(\\d{1,2}):(\\d{2})").matchEntire(ev.optString("end_time"))

        val allDay = st == null
        val tzId = if (allDay) "UTC" else "Asia/Seoul"
        // clear() zeroes seconds and milliseconds so that dtStart matches exactly in the duplicate
        // query, and mo - 1 is needed because Calendar months start at zero.
        fun ms(h: Int?, mi: Int?) = Calendar.getInstance(TimeZone.getTimeZone(tzId)).run {
            clear(); set(y.toInt(), mo.toInt() - 1, d.toInt(), h ?: 0, mi ?: 0); timeInMillis
        }
        val dtStart = ms(st?.groupValues?.get(1)?.toInt(), st?.groupValues?.get(2)?.toInt())
        var dtEnd = when {
            allDay -> dtStart + 24 * 3600_000L
            et != null -> ms(et.groupValues[1].toInt(), et.groupValues[2].toInt())
            else -> 0L
        }
        // Example: start 09:00 with no end gives dtEnd 0, so the end becomes 09:00 plus
        // durationMin, which is 10:00 by default; an end at or before the start is replaced the
        // same way.
        if (dtEnd <= dtStart) dtEnd = dtStart + durationMin * 60_000L

        // Example: "회의" with registrant A becomes "회의 (A)", while "회의 (A)" is left unchanged.
        val finalTitle = ev.optString("title").trim().let { if (registrant.isNotEmpty() && !it.contains("($registrant)")) "$it ($registrant)" else it }
        val startText = if (allDay) "$y-$mo-$d 종일" else "$y-$mo-$d ${ev.optString("start_time")}"

        // 중복 검사: 같은 시작+캘린더의 기존 이벤트 제목 비교 ([확인필요] 접두어·끝 괄호·공백 제거 후 정규화)
        fun norm(t: String) = t.replace(Regex("^\\[확인필요\\]\\s*"), "")
            .replace(Regex("\\s*\\([^)]*\\)\\s*$"), "") // 끝의 (등록자) 꼬리표 제거
            .replace(Regex("\\s+"), "")
        // Matches DTSTART to the millisecond and ALL_DAY, so an all-day (UTC midnight) and a timed
        // 09:00 (KST) event on the same date never match. This query is outside a try, so a
        // SecurityException reaches the caller.
        ctx.contentResolver.query(
            CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events.TITLE),
            "${CalendarContract.Events.CALENDAR_ID} = ? AND ${CalendarContract.Events.DTSTART} = ? AND ${CalendarContract.Events.ALL_DAY} = ? AND ${CalendarContract.Events.DELETED} = 0",
            arrayOf(calId.toString(), dtStart.toString(), if (allDay) "1" else "0"), null
        )?.use { c ->
            while (c.moveToNext()) {
                // Both sides are normalized, so "[확인필요] 회의 (A)" and "회의(B)" both reduce to "회의"
                // and count as a duplicate.
                if (norm(c.getString(0) ?: "") == norm(finalTitle))
                    return JSONObject().put("status", "이미 같은 일정 있음").put("title", finalTitle).put("startText", startText)
                        .put("calendarName", cal.label)
            }
        }

        // Empty parts are dropped before joining, so the description always contains at least the
        // closing signature line.
        val desc = listOf(
            if (registrant.isNotEmpty()) "■ 등록: $registrant" else "",
            ev.optString("contact").let { if (it.isNotEmpty()) "■ 연락처: $it" else "" },
            ev.optString("details").let { if (it.isNotEmpty()) "■ 내용\n$it" else "" },
            "— 통일(Call Cal)"
        ).filter { it.isNotEmpty() }.joinToString("\n")

        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calId)
            put(CalendarContract.Events.TITLE, finalTitle)
            put(CalendarContract.Events.DESCRIPTION, desc)
            put(CalendarContract.Events.EVENT_LOCATION, ev.optString("location"))
            put(CalendarContract.Events.DTSTART, dtStart)
            put(CalendarContract.Events.DTEND, dtEnd)
            put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
            put(CalendarContract.Events.EVENT_TIMEZONE, tzId)
            // This flag is set exactly when the reminder row below is inserted.
            put(CalendarContract.Events.HAS_ALARM, if (allDay || reminderMin <= 0) 0 else 1)
        }
        val uri = ctx.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
            ?: throw RuntimeException("휴대폰 캘린더에 넣지 못했습니다.")

        // 종일이 아닐 때만 알림 추가 (기본 1시간 전)
        if (!allDay && reminderMin > 0) {
            ctx.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, ContentValues().apply {
                // The new event's id is the last path segment of the URI the insert returned.
                put(CalendarContract.Reminders.EVENT_ID, uri.lastPathSegment!!.toLong())
                put(CalendarContract.Reminders.MINUTES, reminderMin)
                put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
            })
        }
        return JSONObject().put("status", "등록").put("title", finalTitle).put("startText", startText).put("calendarName", cal.label)
    }
}
