package kr.vallelia.schedulehelper

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 등록을 기다리는 추출 결과 (id → JSON). */
object PendingStore {
    private fun sp(ctx: Context) = ctx.getSharedPreferences("pending", Context.MODE_PRIVATE)

    fun get(ctx: Context, id: String): JSONObject? = sp(ctx).getString(id, null)?.let { JSONObject(it) }
    fun save(ctx: Context, id: String, obj: JSONObject) { sp(ctx).edit().putString(id, obj.toString()).apply() }
    fun remove(ctx: Context, id: String) { sp(ctx).edit().remove(id).apply() }

    /**
     * 서버 응답을 대기 건으로 저장. 휴대폰 캘린더 플랫폼이면 할일이 아닌 일정마다 기기 캘린더를 정한다
     * (이름 매칭 → 기본 캘린더 → 첫 캘린더). 기기 캘린더가 없거나 구글이면 서버가 고른 캘린더 그대로.
     */
    fun fromReply(ctx: Context, id: String, source: String, reply: JSONObject) {
        val prefs = Prefs(ctx)
        val cals = CalPlatform.cals(ctx, prefs.calPlatform)
        val src = reply.optJSONArray("events") ?: JSONArray()
        val events = JSONArray()
        for (i in 0 until src.length()) {
            val e = src.getJSONObject(i)
            if (e.optString("kind") != "할일" && cals.isNotEmpty()) {
                val cal = CalPlatform.match(cals, listOf(e.optString("calendar_name"), e.optString("category")))
                    ?: cals.firstOrNull { it.id == prefs.defaultDeviceCalId } ?: cals[0]
                e.put("target", "device").put("device_cal_id", cal.id).put("calendar_name", cal.label)
            }
            events.put(e)
        }
        val who = reply.optString("counterpart")
        save(ctx, id, JSONObject().put("source", source).put("contact", who)
            .put("counterpartLabel", reply.optString("counterpartLabel", who))
            .put("links", reply.optJSONArray("links") ?: JSONArray())
            .put("summary", reply.optString("summary"))
            .put("taskTarget", reply.optString("taskTarget"))
            .put("events", events))
    }

    /** 일정이 없는 응답 → 날짜·시간이 빈 일정 1건 (사용자가 확인 화면에서 정한다). */
    fun fromReplyManual(ctx: Context, id: String, source: String, reply: JSONObject) {
        val who = reply.optString("counterpart")
        val ev = JSONObject().put("kind", "일정").put("title", who.ifEmpty { "일정" })
            .put("date", "").put("start_time", "").put("end_time", "")
            .put("contact", who).put("details", reply.optString("summary"))
        fromReply(ctx, id, source, JSONObject(reply.toString()).put("events", JSONArray().put(ev)))
    }
}
