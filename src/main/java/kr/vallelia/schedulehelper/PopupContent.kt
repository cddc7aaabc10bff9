/*
 * Builds the card shown after a phone call from the extras of the current intent, picking one of
 * three screens: a pending result looked up by "id" in PendingStore, a no-event reply parsed from
 * the "noEvent" JSON extra, or a queued call looked up by "callId" in CallQueue. view() chooses
 * the screen, wraps the card in a dimmed, scrollable full-screen frame, and returns null when none
 * of the three sources yields data. Button handlers act through Workers, Notifier, PendingStore,
 * CallQueue and ContactSaver, then either call close() or pass a new Intent to rebuild instead of
 * closing.
 */
package kr.vallelia.schedulehelper

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/** 선정된 한 가지 팝업 내용을 카드 뷰로 만드는 로직. 결과/미감지/통화 세 화면을 다룬다. */
class PopupContent(
    private val ctx: Context,
    var intent: Intent,
    private val close: () -> Unit,
    private val rebuild: (Intent) -> Unit
) {
    /**
     * FLAG_ACTIVITY_NEW_TASK is added because Android requires it when an activity is started from
     * a Context that is not an Activity.
     */
    private fun start(i: Intent) { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }

    fun view(): View? {
        val intent = this.intent
        val id = intent.getStringExtra("id")
        val noEvent = intent.getStringExtra("noEvent")?.let { JSONObject(it) }
        val callId = intent.getStringExtra("callId")
        val p = id?.let { PendingStore.get(ctx, it) }
        val call = callId?.let { CallQueue.get(ctx, it) }
        // A stale id or callId whose entry is already removed yields null here, so a popup with
        // nothing left to show returns null.
        if (p == null && noEvent == null && call == null) return null

        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ctx.rounded(Color.WHITE, 22)
            elevation = ctx.dp(12).toFloat()
            setPadding(ctx.dp(20), ctx.dp(20), ctx.dp(20), ctx.dp(16))
        }

        // The call screen is used only when the call is the sole source; otherwise the pending
        // result wins over the no-event reply, e.g. an intent whose id and callId both resolve
        // shows the result screen.
        if (call != null && p == null && noEvent == null) {
            buildCall(card, callId!!, call)
        } else {
            // 등록할 일정·미감지 안내는 공통 헤더('통화가 끝났습니다') 아래에 붙인다.
            card.addView(header("통화가 끝났습니다"))
            if (p != null) buildResult(card, id!!, p) else buildNoEvent(card, noEvent!!)
        }

        // 카드를 스크롤 가능하게 감싼 화면 전체 레이어
        val root = FrameLayout(ctx).apply {
            // ARGB colour: black at alpha 0x99, dimming whatever lies behind the popup.
            setBackgroundColor(Color.parseColor("#99000000"))
            setPadding(ctx.dp(16), ctx.dp(16), ctx.dp(16), ctx.dp(16))
        }
        val scroll = ScrollView(ctx).apply { addView(card) }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the scroll view spans the width and is
        // centred vertically when shorter than the screen.
        root.addView(scroll, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        return root
    }

    /** 카드 상단 배지 — 전화 아이콘과 안내 문구. */
    private fun header(label: String): LinearLayout {
        val top = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        top.addView(ctx.text("📞", 20f), LinearLayout.LayoutParams(-2, -2).apply { rightMargin = ctx.dp(8) })
        top.addView(ctx.text(label, 13.5f, Ui.SUB, true))
        return top
    }

    private fun buildResult(card: LinearLayout, id: String, p: JSONObject) {
        // "events" is the only field read with a throwing getter; every other field uses opt* with
        // an empty-string default.
        val events = p.getJSONArray("events")

            card.addView(ctx.text("일정에 등록할까요?", 21f, Ui.TEXT, true, 6))
            val who = p.optString("contact").ifEmpty { "상대방" }
            card.addView(ctx.text(who, 14f, Ui.SUB, top = 2))

            for (i in 0 until events.length()) {
                val ev = events.getJSONObject(i)
                val isTask = ev.optString("kind") == "할일"
                // Tasks always take the "할일" colour bucket, and events with no category fall back
                // to "기타".
                val cat = if (isTask) "할일" else ev.optString("category").ifEmpty { "기타" }
                val row = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    background = ctx.rounded(Ui.FIELD, 14, Ui.LINE)
                    setPadding(ctx.dp(12), ctx.dp(12), ctx.dp(12), ctx.dp(12))
                }
                row.addView(View(ctx).apply { background = ctx.rounded(Ui.categoryColor(cat), 3) },
                    LinearLayout.LayoutParams(ctx.dp(4), -1).apply { rightMargin = ctx.dp(12) })

                val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
                col.addView(ctx.text(ev.optString("title"), 15.5f, Ui.TEXT, true))
                if (ev.optString("phone").isNotEmpty()) col.addView(ctx.text("📞 ${ev.optString("phone")}", 14f, Ui.PRIMARY, true, 2))
                if (isTask) {
                    // Tasks pass an empty time to prettyWhen, and an empty date reads "기한 없음"
                    // instead of a deadline.
                    val due = if (ev.optString("date").isEmpty()) "기한 없음" else "마감 " + prettyWhen(ev.optString("date"), "")
                    col.addView(ctx.text("✅ 할일 · $due", 14f, Ui.TEXT, top = 4))
                    col.addView(ctx.text("📋 ${p.optString("taskTarget").ifEmpty { "구글 할 일" }}에 넣습니다",
                        13.5f, Ui.SUB, top = 2))
                } else {
                    val whenS = prettyWhen(ev.optString("date"), ev.optString("start_time"))
                    val endTime = ev.optString("end_time")
                    // An end time is appended only when present, e.g. start "14:00" and end
                    // "15:00" gives "… 14:00 ~ 15:00".
                    val tail = if (endTime.isNotEmpty()) " ~ $endTime" else ""
                    col.addView(ctx.text("🕒 $whenS$tail", 14f, Ui.TEXT, top = 4))
                    val tgt = if (ev.optString("target") == "device") "📱 " else "📅 "
                    col.addView(ctx.text("$tgt${ev.optString("calendar_name")}  · 자동 매칭", 13.5f, Ui.SUB, top = 2))
                }
                // Zero width with weight 1 lets the text column take all width left after the 4dp
                // colour bar and its margin.
                row.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
                row.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) }
                card.addView(row)
            }

            val summary = p.optString("summary")
            if (summary.isNotEmpty()) card.addView(ctx.text(summary, 13.5f, Ui.SUB, top = 10).apply { maxLines = 3 })

            // 자동 등록 예고
            val mins = Prefs(ctx).autoRegisterMinutes
            // Zero or less shows no notice, nor does an event (not a task) without a date, since no
            // auto-create is scheduled for it.
            val autoable = (0 until events.length()).map { events.getJSONObject(it) }
                .none { it.optString("kind") != "할일" && it.optString("date").isEmpty() }
            // For example, a dateless task plus a dated event gives autoable true and the notice
            // shows when mins is 5; a single dateless event hides it whatever mins is.
            if (mins > 0 && autoable) card.addView(
                ctx.text("고르지 않으면 ${mins}분 뒤 자동으로 등록합니다.", 12.5f, Ui.PRIMARY, top = 8))

            val saveContact = CheckBox(ctx).apply {
                text = "👤 연락처도 저장 (이름·번호·등록일 미리 채움)"
                textSize = 14f
                setTextColor(Ui.TEXT)
                // Pre-checked from ContactSaver.isNumberOnly on the raw contact value, not on the
                // "상대방" fallback shown above.
                isChecked = ContactSaver.isNumberOnly(p.optString("contact"))
            }
            card.addFull(saveContact, 10)

            // ① 등록 — 한 탭으로 바로 추가
            card.addFull(ctx.btn("등록") {
                // The same id keys the auto-create job, the create job and the notification, so
                // one tap cancels the scheduled registration, queues the immediate one and clears
                // the alert.
                Workers.cancelAutoCreate(ctx, id)
                Workers.enqueueCreate(ctx, id)
                Notifier.cancel(ctx, id)
                // The contact draft uses the pending entry's source, or "통화" when it has none.
                if (saveContact.isChecked) ContactSaver.open(ctx, ContactSaver.draftFrom(p, p.optString("source").ifEmpty { "통화" }))
                Toast.makeText(ctx, "캘린더에 등록 중입니다…", Toast.LENGTH_SHORT).show()
                close()
            }, 16)

            // ② 수정·캘린더 변경(편집 화면)  ③ 무시
            card.addFull(ctx.row(
                ctx.btn("수정·캘린더 변경", BtnStyle.SECONDARY) { start(Intent(ctx, ConfirmActivity::class.java).putExtra("id", id)); close() },
                ctx.btn("무시", BtnStyle.DANGER) { Workers.cancelAutoCreate(ctx, id); PendingStore.remove(ctx, id); Notifier.cancel(ctx, id); close() }),
                8)

            // ④ 나중에 — 알림으로 남김
            card.addFull(ctx.btn("나중에 (알림으로 남김)", BtnStyle.TEXT) { close() },
                2)
    }

    private fun buildNoEvent(card: LinearLayout, reply: JSONObject) {
        card.addView(ctx.text("약속된 날짜·시간이 없습니다", 20f, Ui.TEXT, true, 6))
            val who = reply.optString("counterpart").ifEmpty { "상대방" }
            card.addView(ctx.text(who, 14f, Ui.SUB, top = 2))
            card.addView(ctx.text(reply.optString("summary"), 14f, Ui.TEXT, top = 10).apply { maxLines = 5 })
            card.addFull(ctx.btn("날짜·시간 정해서 일정 넣기") {
                // The whole reply is passed on as a JSON string; no store cleanup is needed
                // because this screen's data came only from the intent extra.
                start(Intent(ctx, ConfirmActivity::class.java).putExtra("manualReply", reply.toString()).putExtra("source", "통화"))
                close()
            }, 16)
            card.addFull(ctx.btn("닫기", BtnStyle.TEXT) { close() },
                4)
    }

    private fun buildCall(card: LinearLayout, callId: String, call: JSONObject) {
        val analyzing = intent.getBooleanExtra("analyzing", false)
        val error = intent.getStringExtra("error")
        card.addView(header("통화가 끝났습니다 · " +
            SimpleDateFormat("M월 d일 (E) HH:mm", Locale.KOREAN).format(Date(call.optLong("time", System.currentTimeMillis())))))
        card.addView(ctx.text(call.optString("who"), 22f, Ui.TEXT, true, 6))

        // While analysis runs, the card offers only a close button, so no second analysis can be
        // started from this screen.
        if (analyzing) {
            // 분석 진행 중 안내
            val progress = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = ctx.rounded(Ui.FIELD, 12)
                setPadding(ctx.dp(12), ctx.dp(12), ctx.dp(12), ctx.dp(12))
            }
            progress.addView(ProgressBar(ctx), LinearLayout.LayoutParams(ctx.dp(26), ctx.dp(26)).apply { rightMargin = ctx.dp(10) })
            progress.addView(ctx.text("통화 내용을 분석하고 있습니다…\n30초~1분 뒤 결과가 이 창에 나옵니다.", 14f, Ui.TEXT),
                LinearLayout.LayoutParams(0, -2, 1f))
            progress.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(14) }
            card.addView(progress)
            card.addFull(ctx.btn("닫기 (결과는 알림으로 받기)", BtnStyle.TEXT) { close() }, 10)
        } else {
            if (error != null) {
                card.addView(ctx.text("분석 실패: $error", 13.5f, Ui.DANGER, top = 8))
            } else {
                card.addView(ctx.text("이 통화에서 일정을 찾아 넣을까요?", 15f, Ui.SUB, top = 4))
            }
            // The label switches to a retry wording after a failure; either way the handler queues
            // analysis, clears the call's notification and redraws through rebuild with a new call
            // intent instead of closing.
            card.addFull(ctx.btn(if (error != null) "다시 분석하기" else "분석해서 일정 넣기") {
                CallAnalyzer.enqueue(ctx, callId)
                Notifier.cancel(ctx, callId)
                rebuild(Popup.callIntent(ctx, callId, true))
            }, 16)
            card.addFull(ctx.btn("직접 날짜·시간 넣기", BtnStyle.SECONDARY) {
                start(Intent(ctx, ConfirmActivity::class.java)
                    .putExtra("manualReply", CallQueue.manualReply(ctx, call).toString())
                    .putExtra("source", "통화"))
                // manualReply is built from the call before the queue entry is removed, so the
                // editor still receives its data.
                CallQueue.remove(ctx, callId)
                Notifier.cancel(ctx, callId)
                close()
            }, 8)
            // "나중에" keeps the queue entry and notification, while "무시" removes both before
            // closing.
            card.addFull(ctx.row(
                ctx.btn("나중에", BtnStyle.SECONDARY) { close() },
                ctx.btn("무시", BtnStyle.DANGER) { CallQueue.remove(ctx, callId); Notifier.cancel(ctx, callId); close() }),
                8)
        }
    }

}
