/*
 * Covers the share entry point: plain text, an exported chat file, screenshots and recordings,
 * each leading to the confirm screen or to another screen. It also covers the path where no date
 * is found and the user sets one by hand. Each test signs in first and clears started activities.
 * It then builds ShareActivity from an ACTION_SEND intent and waits for the next started activity
 * or for on-screen text. The event itself is read back from PendingStore or from the stub's
 * /store.
 */
package kr.vallelia.schedulehelper

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import java.io.File
import java.io.RandomAccessFile
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** 공유받기: 글·카카오톡 내보내기·캡처·녹음 → 확인 화면, 일정 없을 때 직접 정해 등록. */
class ShareTest : HostTest() {
    /**
     * Clearing removes the MainActivity start left by login, so started() sees only what
     * ShareActivity opens.
     */
    @Before fun signIn() { Host.login(app); shadowOf(app).clearNextStartedActivities() }

    private fun share(i: Intent) = Robolectric.buildActivity(ShareActivity::class.java, i).setup().get()
    private fun send(type: String) = Intent(Intent.ACTION_SEND).setType(type)
    private fun file(name: String, bytes: ByteArray) = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })
    private fun started(a: Activity): Intent {
        // Analysis is asynchronous, so this polls until an activity start appears.
        Host.waitUntil("다음 화면") { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }
    /** 확인 화면이 열렸는지 보고 그 대기 건의 첫 일정을 돌려준다. */
    private fun confirmed(a: Activity): JSONObject {
        val i = started(a)
        assertEquals(ConfirmActivity::class.java.name, i.component!!.className)
        // The confirm intent's "id" extra must still name a stored pending entry; its first event
        // is returned.
        return PendingStore.get(app, i.getStringExtra("id")!!)!!.getJSONArray("events").getJSONObject(0)
    }

    @Test fun shareText() {
        val a = share(send("text/plain").putExtra(Intent.EXTRA_TEXT, "내일 오후 2시에 강남역에서 미팅해요"))
        tap(a, "일정 넣기")
        val e = confirmed(a)
        // "Tomorrow" is resolved in the Asia/Seoul zone, so the expected date is today there plus
        // one day.
        assertEquals(LocalDate.now(ZoneId.of("Asia/Seoul")).plusDays(1).toString(), e.getString("date"))
        assertEquals("14:00", e.getString("start_time"))
        assertTrue(Host.notifications().any {
            it.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("일정에 등록하시겠습니까?") })
    }

    @Test fun kakaoFileAndEmpty() {
        val txt = "2026년 12월 15일 오후 3:00, 홍길동 : 12월 20일 오전 10시 납품 갈게요"
        // For an exported chat file, the contact is taken from the file name into the first field
        // and the file text fills the second field.
        val a = share(send("text/plain").putExtra(Intent.EXTRA_STREAM,
            file("KakaoTalk_Chat_홍길동_2026-12-16-10-00-00.txt", txt.toByteArray())))
        val f = views<EditText>(a)
        assertEquals("홍길동", f[0].text.toString())
        assertEquals(txt, f[1].text.toString())
        // 빈 글: 안내만, 요청·저장 없음
        val b = share(send("text/plain"))
        tap(b, "일정 넣기")
        assertEquals("대화 내용이 없습니다", ShadowToast.getTextOfLatestToast())
        assertTrue(app.getSharedPreferences("pending", 0).all.isEmpty())
        assertNull(shadowOf(b).nextStartedActivity)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun screenshots() {
        val png = file("chat.png", javaClass.getResource("/chat.png")!!.readBytes())
        // A lambda, so each call builds a new ShareActivity with the same single image.
        val shot = { share(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(png))) }
        val a = shot()
        assertTrue(screen(a).contains("무엇을 할까요?"))
        tap(a, "📅  일정 찾기 (대화·메모 캡처)")
        val e = confirmed(a)
        assertEquals("2026-12-24 15:00", e.getString("date") + " " + e.getString("start_time"))
        val b = shot()
        tap(b, "👤  연락처 만들기 (명함·연락처 캡처)")
        val i = shadowOf(b).nextStartedActivity
        assertEquals(ContactActivity::class.java.name, i.component!!.className)
        // The image Uris are passed on as strings in the "images" list.
        assertEquals(listOf(png.toString()), i.getStringArrayListExtra("images"))
    }

    @Test fun recording() {
        val rec = { u: Uri -> share(send("audio/mp4").putExtra(Intent.EXTRA_STREAM, u)) }
        val e = confirmed(rec(file("통화녹음_홍길동.m4a", "모레 오후 4시에 사무실에서 만나요".toByteArray())))
        assertEquals("16:00", e.getString("start_time"))
        val b = rec(file("통화녹음_김철수.m4a", "잘 지내시죠 다음에 또 연락드릴게요".toByteArray()))
        // When the recording holds no appointment, the screen says so and offers a manual entry
        // button.
        Host.waitUntil("일정 없음") { screen(b).contains("약속된 날짜·시간은 없었습니다") }
        assertTrue(screen(b).contains("날짜·시간 정해서 일정 넣기"))
        // 20MB 넘는 녹음
        val big = File(app.cacheDir, "큰녹음.m4a").also { RandomAccessFile(it, "rw").use { r -> r.setLength((20L shl 20) + 1) } }
        val c = rec(Uri.fromFile(big))
        Host.waitUntil("실패 안내") { screen(c).contains("실패: 녹음 파일이 20MB를 넘습니다.") }
    }

    @Test fun manualDateTime() {
        val a = share(send("text/plain").putExtra(Intent.EXTRA_TEXT, "견적서 잘 받았습니다 검토하고 연락드릴게요"))
        tap(a, "일정 넣기")
        Host.waitUntil("일정 없음") { screen(a).contains("약속된 날짜·시간은 없었습니다") }
        tap(a, "날짜·시간 정해서 일정 넣기")
        // The confirm screen is built from the exact intent that ShareActivity started.
        val c = Robolectric.buildActivity(ConfirmActivity::class.java, started(a)).setup().get()
        // 제목·날짜·시작·끝 (대역 서버는 같은 일정을 한 번만 받으므로 제목을 매번 다르게)
        val title = "견적 검토 ${System.nanoTime()}"
        // The four EditTexts take the title, date, start and end in tree order.
        views<EditText>(c).zip(listOf(title, "2026-11-03", "10:30", "11:30")).forEach { (f, s) -> f.setText(s) }
        tap(c, "등록")
        Host.waitUntil("기록") { History.all(app).toString().contains(title) }
        // single() also proves the stub stored exactly one event with this title.
        val ev = JSONObject(Host.stubGet("/store")).getJSONArray("events").let { l ->
            (0 until l.length()).map { l.getJSONObject(it) }.single { it.optString("title") == title } }
        assertEquals("2026-11-03 10:30", ev.getString("date") + " " + ev.getString("start_time"))
    }
}
