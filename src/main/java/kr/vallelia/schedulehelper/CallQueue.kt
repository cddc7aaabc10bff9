/*
 * Keeps pending call recordings in a private SharedPreferences file as one JSON string per key.
 * add writes an entry and trims the queue to the 30 newest by time. all reads every entry newest
 * first. whoFromFileName derives the counterpart label from the file name.
 */
package kr.vallelia.schedulehelper

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** 통화 녹음 분석 대기열. */
object CallQueue {
    private const val FILE = "calls"
    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** 녹음 파일을 대기열에 적재하고 callId를 반환. */
    fun add(ctx: Context, rec: AutoCall.Rec): String {
        // The same rec.id gives the same key, so adding it again overwrites the entry.
        val id = "call-${rec.id}"
        val who = whoFromFileName(rec.name)
        // apply updates the in-memory map at once, so the trim below already sees the new entry.
        sp(ctx).edit()
            .putString(id, JSONObject()
                .put("uri", rec.uri.toString()).put("name", rec.name).put("mime", rec.mime)
                .put("time", rec.added * 1000).put("who", who).toString())
            .apply()
        // 대기열 비대 방지: 30건 넘기면 오래된 것부터 제거
        all(ctx).drop(30).forEach { remove(ctx, it.first) }
        return id
    }

    fun get(ctx: Context, id: String): JSONObject? = sp(ctx).getString(id, null)?.let { JSONObject(it) }
    fun remove(ctx: Context, id: String) { sp(ctx).edit().remove(id).apply() }
    /**
     * Non-string values are skipped, and a missing time counts as 0, so that entry sorts last.
     */
    fun all(ctx: Context): List<Pair<String, JSONObject>> = sp(ctx).all
        .mapNotNull { (k, v) -> (v as? String)?.let { k to JSONObject(it) } }
        .sortedByDescending { it.second.optLong("time") }

    /** 녹음 파일명에서 상대(번호/이름) 추출(확장자·날짜/시각·'통화 녹음' 접두어 제거). */
    fun whoFromFileName(fileName: String): String {
        // Example: "통화 녹음 홍길동_240101_120000.m4a" loses ".m4a", then "_240101_120000", then the "통화
        // 녹음 " prefix, leaving "홍길동".
        var w = fileName.replace(Regex("\\.[^.]+$"), "")
        w = w.replace(Regex("[ _-]?\\d{6}[ _-]\\d{6}$"), "")
        w = w.replace(Regex("^통화\\s*(녹음\\s*)?"), "").trim()
        // Strips a trailing six-digit run after a non-digit ("홍길동 240101" becomes "홍길동"); an
        // all-digit phone number has no non-digit and stays whole.
        w = w.replace(Regex("^(.*\\D)[\\s_-]*\\d{6}$"), "$1").trim()
        return w.ifEmpty { "알 수 없는 번호" }
    }

    /** 수동 추가 흐름용 빈 추천 (상대=통화 상대, 요약은 비움). */
    fun manualReply(ctx: Context, call: JSONObject): JSONObject =
        JSONObject().put("counterpart", call.optString("who")).put("summary", "")
            .put("calendars", Prefs(ctx).cachedCalendars)
}
