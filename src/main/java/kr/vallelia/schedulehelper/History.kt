package kr.vallelia.schedulehelper

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// 최대 100건까지 등록/중복 이력을 저장한다.
object History {
    private fun sp(ctx: Context) = ctx.getSharedPreferences("history", Context.MODE_PRIVATE)

    // 가장 최근 1건을 앞에 붙이고 100개를 넘으면 뒤를 잘라낸다.
    // 등록 워커 여럿이 함께 불러도 서로의 기록을 덮어쓰지 않게 한 번에 하나씩
    @Synchronized @Throws(JSONException::class)
    fun add(ctx: Context, r: JSONObject) {
        // Stored JSON that cannot be parsed reads as empty, so this add replaces it with just the
        // new entry.
        val arr = all(ctx)
        // Adds "time" to the caller's own object.
        val out = JSONArray().put(r.put("time", System.currentTimeMillis()))
        // Keeps at most 99 older entries, so the list holds 100 with the new one.
        for (i in 0 until minOf(arr.length(), 99)) out.put(arr.getJSONObject(i))
        sp(ctx).edit().putString("items", out.toString()).apply()
    }

    fun all(ctx: Context): JSONArray = try {
        JSONArray(sp(ctx).getString("items", "[]"))
    } catch (e: Exception) {
        JSONArray()
    }

    fun clear(ctx: Context) = sp(ctx).edit().remove("items").apply()
}
