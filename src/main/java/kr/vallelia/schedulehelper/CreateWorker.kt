/*
 * Registers a stored schedule request in the background. It loads the request by its input id,
 * inserts device-calendar events directly through DeviceCal and sends the rest in one create call
 * through Api. Device results come first and API results follow; each is logged in History and all
 * are summarized in one notification before the pending entry and its notification are cleared.
 * Any exception retries the whole run until the attempt limit, then reports failure.
 */
package kr.vallelia.schedulehelper

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// 일정 등록 워커: 캘린더에 넣고, 결과를 기록하고 알림 띄운다.
class CreateWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): ListenableWorker.Result = withContext(Dispatchers.IO) {
        // With no id in the input data the work fails at once, since there is nothing to look up.
        val id = inputData.getString("id") ?: return@withContext Result.failure()
        // A missing pending entry counts as success because nothing remains to register.
        val pending = PendingStore.get(applicationContext, id) ?: return@withContext Result.success()
        try {
            // 기기 캘린더 대상(할일 제외)은 기기에 바로 넣고, 나머지는 API로 보낸다.
            val events = pending.getJSONArray("events")
            val apiEvents = JSONArray()
            val localResults = JSONArray()
            val prefs = Prefs(applicationContext)
            for (i in 0 until events.length()) {
                val e = events.getJSONObject(i)
                // Tasks ("할일") marked for the device still go to the API with every non-device
                // event.
                if (e.optString("target") == "device" && e.optString("kind") != "할일") {
                    localResults.put(DeviceCal.insert(
                        applicationContext, e.optLong("device_cal_id"), e, prefs.userName))
                } else {
                    apiEvents.put(e)
                }
            }
            // This is the same array as localResults, not a copy, so API results are appended
            // after the device ones.
            val allResults = localResults
            if (apiEvents.length() > 0) {
                val payload = JSONObject().put("action", "create").put("requestId", id)
                    .put("source", pending.optString("source"))
                    .put("contact", pending.optString("contact"))
                    .put("counterpartLabel", pending.optString("counterpartLabel"))
                    .put("links", pending.optJSONArray("links") ?: JSONArray())
                    .put("summary", pending.optString("summary"))
                    .put("events", apiEvents)
                val resp = Api.call(applicationContext, payload)
                val rs = resp.optJSONArray("results") ?: JSONArray()
                for (i in 0 until rs.length()) allResults.put(rs.getJSONObject(i))
            }
            for (i in 0 until allResults.length()) {
                // 결과마다 상대와 출처를 붙여 기록한다.
                History.add(applicationContext, JSONObject(allResults.getJSONObject(i).toString())
                    .put("contact", pending.optString("contact"))
                    .put("source", pending.optString("source")))
            }
            val text = (0 until allResults.length()).joinToString("\n") { i ->
                val r = allResults.getJSONObject(i)
                "${r.optString("status")}: ${r.optString("title")} · " +
                    "${r.optString("startText")} · ${r.optString("calendarName")}"
            }
            // The pending entry and its prompt are cleared only after every insert and history
            // write has succeeded.
            PendingStore.remove(applicationContext, id)
            Notifier.cancel(applicationContext, id)
            Notifier.showResult(applicationContext,
                if (pending.optBoolean("auto")) "선택이 없어 자동으로 등록했습니다" else "캘린더에 등록했습니다",
                text, null)
            Result.success()
        } catch (e: Exception) {
            // runAttemptCount starts at 0, so attempts 0–2 retry and the fourth run fails. The
            // pending entry stays stored, and the failure notice carries the id.
            if (runAttemptCount < 3) Result.retry() else {
                Notifier.showResult(applicationContext, "등록 실패", e.message ?: "오류", id)
                Result.failure()
            }
        }
    }
}
