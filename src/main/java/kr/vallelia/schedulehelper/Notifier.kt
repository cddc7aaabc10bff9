/*
 * Builds and posts the app's notifications: a confirm prompt for extracted events stored in
 * PendingStore, a post-call prompt for calls in CallQueue, a prompt for calls with no agreed date
 * or time, and plain result messages. Notification ids and PendingIntent request codes come from
 * string hashCodes, so posting again with the same key replaces the earlier notification. Action
 * buttons broadcast to ActionReceiver with the action name and the id extra. When a confirm prompt
 * qualifies, it also schedules the automatic creation for the same id.
 */
package kr.vallelia.schedulehelper

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

object Notifier {
    const val CHANNEL_CONFIRM = "confirm"
    const val CHANNEL_RESULT = "result"

    /**
     * The same pending or call id always maps to the same notification id, so a repost replaces
     * the old notification and cancel() can remove it.
     */
    private fun notifId(pendingId: String): Int = pendingId.hashCode()

    // 할일은 기한으로, 일정은 날짜·시간과 캘린더로 표시합니다.
    fun describe(ev: JSONObject): String {
        // A to-do shows its title and due date. For example, {"title":"A","kind":"할일"} with no
        // date gives "A\n✅ 할일 · 기한 없음".
        if (ev.optString("kind") == "할일") {
            return "${ev.optString("title")}\n✅ 할일 · ${ev.optString("date").ifEmpty { "기한 없음" }}"
        }
        val date = ev.optString("date").ifEmpty { "날짜 미정" }
        val time = ev.optString("start_time").ifEmpty { "" }
        // The time gets a leading space only when it is present, so date "D" with start_time "T"
        // gives "D T", and with no time just "D".
        val timeStr = if (time.isEmpty()) "" else " $time"
        val cal = ev.optString("calendar_name")
        return "${ev.optString("title")}\n$date$timeStr\n📅 $cal (자동 추천)"
    }

    /* 추출된 일정 확인 알림 (조건이 맞으면 자동 등록 예약) */
    fun showConfirm(ctx: Context, id: String, popup: Boolean = false) {
        val data = PendingStore.get(ctx, id) ?: return
        val events = data.getJSONArray("events")
        // Events are separated by blank lines, so the collapsed content text, which takes only the
        // first line, shows the first event's title.
        val eventLines = (0 until events.length()).joinToString("\n\n") { i ->
            describe(events.getJSONObject(i))
        }

        // 날짜 없는 일정(할일 제외)이 하나라도 있으면 자동 등록하지 않습니다.
        var autoable = true
        // One undated event that is not a to-do turns off both the "등록" button and the scheduled
        // auto-create.
        for (k in 0 until events.length()) {
            val ev = events.getJSONObject(k)
            if (ev.optString("kind") != "할일" && ev.optString("date").isEmpty()) { autoable = false; break }
        }
        val autoMinutes = Prefs(ctx).autoRegisterMinutes
        // The countdown hint appears only when minutes > 0 and the events qualify. A value of 0
        // drops the hint.
        val extra = if (autoMinutes > 0 && autoable) "\n\n고르지 않으면 ${autoMinutes}분 뒤 자동으로 등록합니다." else ""

        // 본문 탭 → 확인 화면
        val open = PendingIntent.getActivity(ctx, notifId(id),
            Intent(ctx, ConfirmActivity::class.java).putExtra("id", id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The same `open` intent serves both the body tap and the "캘린더·수정" button.
        val b = NotificationCompat.Builder(ctx, Notifier.CHANNEL_CONFIRM)
            .setSmallIcon(R.drawable.ic_stat_callcal)
            .setContentTitle("일정에 등록하시겠습니까? (${data.optString("source")} · ${data.optString("contact")})")
            .setContentText(eventLines.lineSequence().firstOrNull().orEmpty())
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText("$eventLines\n\n${data.optString("summary")}$extra"))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        // Full-screen needs both the caller's popup request and the Popup setting.
        if (popup && Popup.isEnabled(ctx)) {   // 설정 ON일 때만 자동 팝업
            b.setFullScreenIntent(Popup.fullScreen(ctx, id, null), true)
        }
        // Buttons appear in the order they are added.
        if (autoable) b.addAction(0, "등록", action(ctx, id, ActionReceiver.CREATE))
        b.addAction(0, "캘린더·수정", open)
        b.addAction(0, "무시", action(ctx, id, ActionReceiver.DISMISS))
        notify(ctx, notifId(id), b)
        // Runs after posting, and only for qualifying events.
        if (autoable) Workers.scheduleAutoCreate(ctx, id)   // 미응답 시 자동 등록
    }

    /* 통화 종료 후 분석 여부를 묻는 알림 */
    fun showCallAsk(ctx: Context, callId: String, error: String? = null) {
        // Calls missing from CallQueue post nothing.
        val data = CallQueue.get(ctx, callId) ?: return
        val open = PendingIntent.getActivity(ctx, notifId(callId),
            Popup.callIntent(ctx, callId, error = error),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // An error changes the title, the text and the button label to a retry, but the button
        // still sends ANALYZE.
        val title = if (error != null) "통화 분석 실패 · ${data.optString("who")}"
        else "통화가 끝났습니다 · ${data.optString("who")}"
        val text = error ?: "이 통화에서 일정을 찾아 넣을까요?"
        val b = NotificationCompat.Builder(ctx, Notifier.CHANNEL_CONFIRM)
            .setSmallIcon(R.drawable.ic_stat_callcal)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(0, if (error != null) "다시 분석" else "분석해서 일정 넣기",
                action(ctx, callId, ActionReceiver.ANALYZE))
            .addAction(0, "무시", action(ctx, callId, ActionReceiver.IGNORE_CALL))
        // Unlike showConfirm, full-screen here depends only on the Popup setting.
        if (Popup.isEnabled(ctx)) b.setFullScreenIntent(open, true)
        notify(ctx, notifId(callId), b)
    }

    /* 약속된 날짜·시간이 없는 통화 → 날짜·시간을 직접 정하는 화면으로 안내하는 알림 */
    fun showNoEvent(ctx: Context, reply: JSONObject, fallbackName: String) {
        val who = reply.optString("counterpart").ifEmpty { fallbackName }
        val text = "$who\n${reply.optString("summary")}"
        // There is no stored id, so both the request code and the notification id come from the
        // counterpart-plus-summary text. The same text replaces the earlier notification.
        val open = PendingIntent.getActivity(ctx, text.hashCode(),
            Intent(ctx, ConfirmActivity::class.java)
                .putExtra("manualReply", reply.toString())
                .putExtra("source", "통화"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Uses the result channel with the default priority and no full-screen intent.
        val b = NotificationCompat.Builder(ctx, Notifier.CHANNEL_RESULT)
            .setSmallIcon(R.drawable.ic_stat_callcal)
            .setContentTitle("약속된 날짜·시간이 없는 통화입니다")
            .setContentText(who)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open)
            .addAction(0, "날짜·시간 정해서 넣기", open)
            .setAutoCancel(true)
        notify(ctx, text.hashCode(), b)
    }

    /* 결과 안내 — 펼치면 전체 내용 */
    fun showResult(ctx: Context, title: String, text: String, pendingId: String?) {
        val b = NotificationCompat.Builder(ctx, Notifier.CHANNEL_RESULT)
            .setSmallIcon(R.drawable.ic_stat_callcal)
            .setContentTitle(title)
            .setContentText(text.lineSequence().firstOrNull().orEmpty())
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
        // The +1 keeps this request code apart from the one showConfirm uses for the same id.
        if (pendingId != null) b.setContentIntent(PendingIntent.getActivity(ctx, notifId(pendingId) + 1,
            Intent(ctx, ConfirmActivity::class.java).putExtra("id", pendingId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        // The id comes from the title and text, so an identical result replaces itself rather than
        // stacking.
        notify(ctx, (title + text).hashCode(), b)
    }

    /**
     * Removes only notifications posted under notifId(id), which are those from showConfirm and
     * showCallAsk.
     */
    fun cancel(ctx: Context, id: String) {
        ctx.getSystemService(NotificationManager::class.java).cancel(notifId(id))
    }

    // 알림 액션 버튼 → ActionReceiver로 브로드캐스트
    private fun action(ctx: Context, id: String, act: String): PendingIntent =
        PendingIntent.getBroadcast(ctx, (act + id).hashCode(),
            Intent(ctx, ActionReceiver::class.java).setAction(act).putExtra("id", id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * Below API 33 the permission check is skipped and the notification is always posted. On 33
     * and above it is dropped silently when the permission is not granted.
     */
    private fun notify(ctx: Context, nid: Int, b: NotificationCompat.Builder) {
        // 안드로이드 13+ 에서 알림 권한이 없으면 그냥 넘깁니다
        if (ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= 33) return
        NotificationManagerCompat.from(ctx).notify(nid, b.build())
    }
}
