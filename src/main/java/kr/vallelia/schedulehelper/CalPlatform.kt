/*
 * Maps platform keys to labels and device calendars, and picks a device calendar whose name
 * overlaps a suggested name. cals filters DeviceCal.list by DeviceCal.typeLabel, and match then
 * searches that list with the hint keys in order.
 */
package kr.vallelia.schedulehelper

import android.content.Context

/** AI 추천 캘린더를 기기 캘린더(이름)로 매핑. */
object CalPlatform {
    // key -> (라벨, 설명)
    val all = listOf(
        Triple("google", "구글 캘린더", "목적 캘린더(납품·A/S 등)를 내용에 맞게 자동으로 고릅니다"),
        Triple("samsung", "삼성 캘린더", "삼성 계정·휴대폰에 저장된 캘린더"),
        Triple("iphone", "아이폰(iCloud) 캘린더", "이 휴대폰에 iCloud 캘린더가 동기화되어 있어야 합니다"),
        Triple("phone", "기타 휴대폰 캘린더", "Outlook 등 휴대폰에 있는 모든 캘린더")
    )
    /**
     * Unknown keys fall back to the Google label.
     */
    fun label(k: String) = (all.firstOrNull { it.first == k }?.second) ?: "구글 캘린더"

    /** 플랫폼 키에 해당하는 기기 캘린더 목록. */
    fun cals(ctx: Context, k: String): List<DeviceCal.Cal> = DeviceCal.list(ctx).filter {
        val t = DeviceCal.typeLabel(it.type, it.account)
        // The "google" key and unknown keys give an empty list, so match then returns null;
        // "phone" keeps every calendar.
        when (k) {
            "samsung" -> t == "삼성" || t == "휴대폰"
            "iphone" -> t == "iCloud" || t == "CalDAV"
            "phone" -> true
            "google" -> false
            else -> false
        }
    }

    /**
     * Lowercases and keeps only digits, ASCII letters and Hangul, so "A/S 일정!" becomes "as일정".
     */
    private fun norm(s: String) = s.lowercase().replace(Regex("[^0-9a-z가-힣]"), "")

    /** AI가 준 이름들(콤마/슬래시 등 구분 가능) 중 첫 번째로 부분일치하는 캘린더. */
    fun match(cals: List<DeviceCal.Cal>, hints: List<String>): DeviceCal.Cal? {
        // Each hint adds its pieces plus the whole hint, and keys under two characters are
        // dropped.
        val keys = hints.flatMap { it.split(",", "/", "·", "|") + it }
            .map { norm(it) }.filter { it.length >= 2 }
        for (k in keys) {
            val hit = cals.firstOrNull {
                val n = norm(it.name)
                // Matches by equality or containment in either direction, so key "납품일정" hits a
                // calendar named "납품"; hint order wins over calendar order.
                n.length >= 2 && (k == n || k.contains(n) || n.contains(k))
            }
            if (hit != null) return hit
        }
        return null
    }
}
