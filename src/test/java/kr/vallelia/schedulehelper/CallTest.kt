/*
 * Robolectric test of automatic call-recording handling, exercised through fake media files,
 * notification actions, the overlay window and PopupActivity. scan() must come first in each flow.
 * It logs in, turns popups on, installs the FakeMedia that record() writes into, and waits until
 * every recording is queued and has a popup. Queue ids are expected as "call-1", "call-2" and so
 * on, in recording order.
 */
package kr.vallelia.schedulehelper

import android.app.Notification
import android.os.Looper
import android.view.WindowManager
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** 통화 녹음 자동 처리: 감지 → 묻기 알림·팝업 → 분석 / 직접 넣기 / 무시. */
class CallTest : HostTest() {
    /**
     * Grants the call-recording permission to the host.
     */
    override fun grants() = arrayOf(AutoCall.permission)
    private lateinit var media: FakeMedia
    private val ask = "이 통화에서 일정을 찾아 넣을까요?"
    private val result = "일정에 등록할까요?"

    // 녹음 앱이 통화 녹음 파일을 새로 남긴다
    private fun record(who: String, said: String = "내일 오후 2시 강남역에서 미팅") = File(app.cacheDir, "통화 녹음 ${who}_261216_101010.m4a").run {
        writeText(said)
        // Each new file is dated later than the one before it. The first gets now + 2 s, the
        // second now + 3 s.
        setLastModified(System.currentTimeMillis() + (media.files.size + 2) * 1000L)
        media.files += this to "Recordings/Call/"
    }

    /** 자동 처리를 켜고 새 녹음들을 스캔한다 — 먼저 묻기(기본)면 대기열 id 들. */
    private fun scan(vararg who: String): List<String> {
        Host.login(app); Popup.setEnabled(app, true); media = FakeMedia.install()
        who.forEach(::record)
        AutoCall.setEnabled(app, true); AutoCall.scanSoon(app)
        Host.waitUntil("통화 대기열", 60) {
            // Both conditions must hold: one queue entry per recording, and one "팝업 표시함" log line
            // per recording.
            CallQueue.all(app).size == who.size && AutoCall.log(app).count { "팝업 표시함" in it } == who.size
        }
        return who.indices.map { "call-${it + 1}" }
    }

    // 다른 앱 위에 뜬 팝업 (WindowManager 에 붙은 마지막 뷰)
    private fun overlay() = screenText(Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.last())
    private fun titles() = Host.notifications().map { it.extras.getString(Notification.EXTRA_TITLE)!! }
    private fun send(title: String, action: String) {
        // Picks the notification by its exact title, then fires the action button with that label.
        Host.notifications().first { it.extras.getString(Notification.EXTRA_TITLE) == title }
            .actions.first { it.title == action }.actionIntent.send()
        Host.idle()
    }

    @Test fun recording() {
        val (a, b) = scan("홍길동", "김철수")
        // The recording made later (김철수) is listed first.
        assertEquals(listOf("김철수", "홍길동"), CallQueue.all(app).map { it.second.getString("who") })
        assertTrue(titles().containsAll(listOf("통화가 끝났습니다 · 홍길동", "통화가 끝났습니다 · 김철수")))
        // The overlay shows the most recently recorded call.
        assertTrue(overlay().let { "김철수" in it && ask in it })
        // 알림의 [분석해서 일정 넣기] → 분석 중 팝업 → 결과
        send("통화가 끝났습니다 · 홍길동", "분석해서 일정 넣기")
        assertTrue(overlay().let { "홍길동" in it && "통화 내용을 분석하고 있습니다…" in it })
        // Analysis is finished once the queue entry is gone and the overlay shows the result
        // prompt.
        Host.waitUntil("분석 결과") { CallQueue.get(app, a) == null && result in overlay() }
        assertTrue(titles().any { it.startsWith("일정에 등록하시겠습니까? (통화 · 통화 녹음 홍길동") })
        // 알림의 [무시]
        send("통화가 끝났습니다 · 김철수", "무시")
        assertNull(CallQueue.get(app, b))
        assertTrue(titles().none { "김철수" in it })
        // 먼저 묻기를 끄면 새 녹음은 바로 분석된다
        AutoCall.setAskFirst(app, false)
        // A single new recording is scanned again, with askFirst now off.
        record("이영희"); AutoCall.scanSoon(app)
        Host.waitUntil("바로 분석") { "이영희" in overlay() }
        assertTrue(overlay().let { result in it && "강남역에서 미팅" in it })
        assertTrue(titles().any { it.startsWith("일정에 등록하시겠습니까? (통화 · 통화 녹음 이영희") })
        // Calls analysed straight away never stay in the queue.
        assertTrue(CallQueue.all(app).isEmpty())
    }

    // 빈 녹음은 세 번 본 뒤 넘기고 다음 녹음을 처리한다
    @Test fun emptyRecording() {
        Host.login(app); media = FakeMedia.install()
        // The empty recording is written first, so it is seen before 홍길동.
        record("빈 녹음", ""); record("홍길동")
        AutoCall.setEnabled(app, true); AutoCall.scanSoon(app)
        // Each poll advances the main looper by 5 s, so repeated checks of the empty file can
        // happen within the 90 s limit.
        Host.waitUntil("다음 녹음", 90) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); CallQueue.all(app).isNotEmpty() }
        assertEquals(listOf("홍길동"), CallQueue.all(app).map { it.second.getString("who") })
    }

    @Test fun callPopup() {
        val (a, b, c) = scan("홍길동", "김철수", "이영희")
        // Opens PopupActivity for the given queue id, the same way a notification or overlay
        // fallback would.
        fun popup(id: String) = Robolectric.buildActivity(PopupActivity::class.java, Popup.callIntent(app, id)).setup().get()
        // [분석해서 일정 넣기] → 제자리에서 분석 중 → 결과 팝업
        val p = popup(a)
        assertTrue(screen(p).let { "홍길동" in it && ask in it })
        tap(p, "분석해서 일정 넣기")
        assertTrue("통화 내용을 분석하고 있습니다…" in screen(p))
        Host.waitUntil("분석 결과") { CallQueue.get(app, a) == null && result in overlay() }
        assertTrue(overlay().contains("강남역에서 미팅"))
        assertTrue(titles().any { it.startsWith("일정에 등록하시겠습니까? (통화 · 통화 녹음 홍길동") })
        // [직접 날짜·시간 넣기] → 날짜 없는 확인 화면
        val q = popup(b)
        tap(q, "직접 날짜·시간 넣기")
        // Direct entry closes the popup, drops the queue entry and starts ConfirmActivity.
        assertTrue(q.isFinishing)
        assertNull(CallQueue.get(app, b))
        val i = shadowOf(q).nextStartedActivity
        assertEquals(ConfirmActivity::class.java.name, i.component!!.className)
        val cf = Robolectric.buildActivity(ConfirmActivity::class.java, i).setup().get()
        assertTrue("통화 · 김철수" in screen(cf))
        // visibleId was set in ConfirmActivity.onResume to the newly created manual entry, whose
        // single event has an empty date.
        assertEquals("", PendingStore.get(app, ConfirmActivity.visibleId!!)!!.getJSONArray("events").getJSONObject(0).getString("date"))
        // [무시]
        val r = popup(c)
        tap(r, "무시")
        // [무시] closes the popup, and the queue entry and its notification both disappear.
        assertTrue(r.isFinishing)
        assertNull(CallQueue.get(app, c))
        assertTrue(titles().none { "이영희" in it })
    }
}
