/*
 * Drives a pending schedule item from analysis to a calendar through the confirm screen, the
 * notification buttons and the timed auto-register. The pending helper mirrors the share flow: the
 * analyze call, then PendingStore, then the confirm notification. Each test then acts on that
 * pending id and checks that the pending entry, the notification, History and the calendar storage
 * agree. Calendar storage is either the FakeCalendar SQLite tables or the stub server's /store
 * list. Titles that reach the stub carry the random tag, so events left by earlier runs are not
 * matched.
 */
package kr.vallelia.schedulehelper

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.widget.EditText
import android.widget.Spinner
import androidx.work.WorkInfo
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** 확인 화면·알림 버튼·자동 등록: 대기 건이 캘린더로 가는 길. */
class ConfirmTest : HostTest() {
    /**
     * Calendar read and write are granted because the phone-calendar path in confirmScreen reads
     * and inserts through the FakeCalendar provider.
     */
    override fun grants() = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

    /**
     * Maps each of eight UUID hex digits to a letter from 'a' to 'p', for example "3f" gives "dp",
     * so the suffix adds no digits to the text being analyzed.
     */
    private val tag get() = UUID.randomUUID().toString().take(8).map { 'a' + it.digitToInt(16) }.joinToString("")

    // 공유 화면이 하듯: 분석 → 대기 건 저장 → 확인 알림
    private fun pending(text: String) = UUID.randomUUID().toString().also {
        // The reply to the analyze call is stored under a fresh random UUID, and showConfirm posts
        // the confirm notification for that same id.
        val reply = Api.call(app, JSONObject().put("action", "analyze").put("rawText", text)
            .put("contact", "홍길동").put("source", "공유").put("time", System.currentTimeMillis()))
        PendingStore.fromReply(app, it, "공유", reply)
        Notifier.showConfirm(app, it)
    }

    // 대기 건의 확인 알림 (본문 탭이 그 건의 확인 화면을 연다)
    private fun note(id: String) = Host.notifications().firstOrNull { n -> n.contentIntent?.let { shadowOf(it).savedIntent.getStringExtra("id") } == id }
    /**
     * Polls until some notification has exactly this title and its text contains the event title,
     * because registration finishes off the main thread.
     */
    private fun result(t: String, title: String) = Host.waitUntil(t) {
        Host.notifications().any { it.extras.getString(Notification.EXTRA_TITLE) == t && "${it.extras.getCharSequence(Notification.EXTRA_TEXT)}".contains(title) }
    }
    /**
     * Reads the stub's /store dump and returns the first event whose title matches, or null, so
     * callers can use it both to assert and to wait.
     */
    private fun stored(title: String) = Host.stubGet("/store").let { s ->
        JSONObject(s).getJSONArray("events").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.optString("title") == title } }
    }
    /**
     * setup() takes the activity through create, start and resume, so the screen counts as shown
     * to the code under test.
     */
    private fun confirm(id: String) = Robolectric.buildActivity(ConfirmActivity::class.java,
        Intent(app, ConfirmActivity::class.java).putExtra("id", id)).setup()

    // 제목을 고치고 캘린더를 골라 등록
    private fun edit(id: String, title: String, cal: String) {
        // The first EditText holds the title and the first Spinner holds the calendar, both in
        // view-tree order.
        val a = confirm(id).get()
        views<EditText>(a)[0].setText(title)
        val sp = views<Spinner>(a)[0]
        // The position is found by the spinner's item label, and first() throws if no item has
        // that label; idle() lets the selection callback run before the tap.
        sp.setSelection((0 until sp.count).first { sp.getItemAtPosition(it) == cal }); Host.idle()
        tap(a, "등록")
        assertTrue(a.isFinishing)
        result("캘린더에 등록했습니다", title)
        assertNull(PendingStore.get(app, id))
        // The check is startsWith because the phone path appends " (userName)" to the title, as
        // the query in confirmScreen shows.
        assertTrue(History.all(app).getJSONObject(0).optString("title").startsWith(title))
    }

    @Test fun confirmScreen() {
        Host.login(app)
        // (a) 휴대폰 캘린더
        Prefs(app).calPlatform = "phone"
        // Two seeded calendars with different account types; the spinner label expected below
        // belongs to the com.google one.
        val cal = FakeCalendar.install("업무" to "LOCAL", "개인" to "com.google")
        edit(pending("2026-12-24 15:00 납품 미팅"), "고친 미팅", "📱 구글 · 개인")
        // Joining Events to Calendars proves the event went to the chosen calendar and not to the
        // other seeded one.
        cal.db.rawQuery("SELECT e.title FROM Events e JOIN Calendars c ON c._id = e.calendar_id WHERE c.calendar_displayName = '개인'", null).use {
            assertTrue(it.moveToFirst()); assertEquals("고친 미팅 (${Prefs(app).userName})", it.getString(0))
        }
        // (b) 구글 캘린더 → 서버 대역
        Prefs(app).calPlatform = "google"
        val t = "구글 미팅 $tag"
        edit(pending("2026-12-24 16:00 납품 미팅"), t, "📅 A/S")
        assertEquals("A/S", stored(t)!!.optString("calendar_name"))
        // 무시 → 대기 건 삭제
        val id = pending("내일 10:00 회의")
        tap(confirm(id).get(), "무시")
        assertNull(PendingStore.get(app, id))
        assertNull(note(id))
        // 이미 처리된 건
        assertTrue(confirm(id).get().isFinishing)
        assertEquals("이미 처리된 일정입니다", ShadowToast.getTextOfLatestToast())
    }

    @Test fun notificationActions() {
        Host.login(app)
        // Finds the notification action by its button title, fires its PendingIntent, and idles
        // the main looper so the receiver runs.
        fun send(id: String, label: String) { note(id)!!.actions.first { it.title == label }.actionIntent.send(); Host.idle() }
        val t = "납품 미팅 $tag"
        val a = pending("2026-12-24 15:00 $t")
        send(a, "등록")
        // Registering from the notification runs in the background, so both the stored event and
        // the removal of the pending entry are waited for.
        Host.waitUntil("등록") { stored(t) != null }
        Host.waitUntil("대기 건 삭제") { PendingStore.get(app, a) == null }
        val b = pending("2026-12-25 15:00 납품 회의")
        send(b, "무시")
        assertNull(PendingStore.get(app, b))
        assertNull(note(b))
    }

    // 예약이 걸린 뒤 2분을 흘려보낸다
    private fun later(id: String) {
        // Waits until the unique work "auto-<id>" exists, then moves the main looper clock forward
        // two minutes, past the one-minute delay that autoRegister sets.
        Host.waitUntil("예약") { work("auto-$id").isNotEmpty() }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
    }

    @Test fun autoRegister() {
        Host.login(app)
        // One minute is the delay that later() steps over.
        Prefs(app).autoRegisterMinutes = 1
        val t = "자동 미팅 $tag"
        val a = pending("2026-12-24 15:00 $t")
        later(a)
        result("선택이 없어 자동으로 등록했습니다", t)
        assertNull(PendingStore.get(app, a))
        assertNotNull(stored(t))
        // 확인 화면이 보고 있는 동안은 미룬다
        val b = pending("2026-12-24 17:00 점검")
        // The screen stays resumed, and when the timer fires it reschedules: a single "auto-"
        // entry with a new work id, and the pending entry is kept.
        val shown = confirm(b)
        val first = work("auto-$b")[0].id
        later(b)
        Host.waitUntil("다시 예약") { work("auto-$b").let { it.size == 1 && it[0].id != first } }
        assertNotNull(PendingStore.get(app, b))
        // Pausing stops b's screen from counting as shown, so it does not defer any later checks.
        shown.pause()
        // 날짜 없는 일정은 자동 등록하지 않는다 (알림도 예약하지 않음)
        val c = pending("오후 3시에 봬요")
        assertTrue(work("auto-$c").isEmpty())
        // 팝업도 날짜 있는 건에만 자동 등록을 알린다
        fun popup(id: String) = screen(Robolectric.buildActivity(PopupActivity::class.java, Intent(app, PopupActivity::class.java).putExtra("id", id)).setup().get())
        assertTrue("고르지 않으면 1분 뒤 자동으로 등록합니다." in popup(b))
        assertTrue("자동으로 등록" !in popup(c))
        // Forcing the schedule on the dateless item: the worker succeeds but leaves the pending
        // entry in place and enqueues no "create-<id>" work.
        Workers.scheduleAutoCreate(app, c)
        later(c)
        Host.waitUntil("자동 등록 워커") { work("auto-$c").all { it.state == WorkInfo.State.SUCCEEDED } }
        assertNotNull(PendingStore.get(app, c))
        assertTrue(work("create-$c").isEmpty())
    }
}
