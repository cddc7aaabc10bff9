/*
 * Unit-level checks of the rules that the flows rely on. These cover Api error messages and
 * redirects against a local HTTPS server, and device-calendar inserts with timezone, all-day,
 * default-end, reminder and duplicate handling, read back from FakeCalendar. They also cover
 * calendar name matching, parsing names from call-recording file names, phone formatting, contact
 * drafts, and the caps on History and recent names. Each case compares the return value or the
 * caught exception message.
 */
package kr.vallelia.schedulehelper

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** 일들이 기대는 규칙: Api 오류, 기기 캘린더 등록, 캘린더 매칭, 파일명·전화번호, 기록·최근 이름. */
class RulesTest : HostTest() {
    override fun grants() = arrayOf(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR)

    /**
     * Returns the exception message, or "" when the block finishes or the message is null, so
     * assertions can compare plain strings.
     */
    private fun fails(block: () -> Unit): String = try { block(); "" } catch (e: Exception) { e.message ?: "" }

    @Test fun apiErrors() {
        // Before any sign-in, Api.call fails at once with the sign-in-first message.
        assertTrue(fails { Api.call(app, JSONObject()) }.startsWith("먼저 통일 앱에서"))
        // 서버 대역 인증서로 여는 작은 HTTPS 서버: 경로마다 다른 답
        val ks = KeyStore.getInstance("PKCS12").apply { File("stubs/stub.p12").inputStream().use { load(it, "changeit".toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(ks, "changeit".toCharArray()) }.keyManagers, null, null)
        }
        // Port 0 lets the system choose a free port, which is read back from srv.address.
        val srv = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { httpsConfigurator = HttpsConfigurator(ssl) }
        srv.createContext("/") { x ->
            val p = x.requestURI.path
            val (code, body) = when (p) {
                "/err" -> 500 to "boom"; "/html" -> 200 to "<html>login</html>"; "/no" -> 200 to """{"ok":false,"error":"권한 없음"}"""
                "/go" -> 302 to ""; "/loop" -> 302 to ""; else -> 200 to """{"ok":true,"method":"${x.requestMethod}"}"""
            }
            val here = "https://127.0.0.1:${x.localAddress.port}"
            // /go redirects to /done, which falls through to the echo branch, while /loop
            // redirects to itself.
            if (p == "/go") x.responseHeaders.add("Location", "$here/done")
            if (p == "/loop") x.responseHeaders.add("Location", "$here/loop")
            // A length of -1 tells HttpServer there is no body, as for the empty 302 replies.
            val b = body.toByteArray(); x.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
            x.responseBody.use { it.write(b) }
        }
        srv.start()
        try {
            // With an app key set, calls get past the sign-in check and reach serverUrl.
            val prefs = Prefs(app).apply { appKey = "k" }
            fun at(path: String): String { prefs.serverUrl = "https://127.0.0.1:${srv.address.port}$path"; return fails { Api.call(app, JSONObject()) } }
            assertEquals("서버 오류 500: boom", at("/err"))
            assertTrue(at("/html").startsWith("서버 응답을 읽을 수 없습니다"))
            assertEquals("권한 없음", at("/no"))
            // A redirect loop ends up reported as a plain 302 server error with an empty body.
            assertEquals("서버 오류 302: ", at("/loop"))
            // 리다이렉트는 본문 없이 GET 으로 따라간다
            prefs.serverUrl = "https://127.0.0.1:${srv.address.port}/go"
            // The POST to /go is followed as a GET to /done, whose echo shows "GET".
            assertEquals("GET", Api.call(app, JSONObject()).getString("method"))
        } finally { srv.stop(0) }
    }

    @Test fun deviceCalInsert() {
        val fake = FakeCalendar.install("업무" to "LOCAL")
        val id = DeviceCal.list(app)[0].id
        fun ev(title: String, date: String, start: String = "", end: String = "") =
            JSONObject().put("title", title).put("date", date).put("start_time", start).put("end_time", end)
        // The end 13:00 is before the start 14:00, so the stored end becomes start plus 60
        // minutes; the name "나" is appended as " (나)".
        val r = DeviceCal.insert(app, id, ev("미팅", "2026-06-24", "14:00", "13:00"), "나")
        assertEquals("등록", r.getString("status")); assertEquals("미팅 (나)", r.getString("title"))
        DeviceCal.insert(app, id, ev("종일", "2026-06-24"), "")
        fake.db.rawQuery("SELECT dtstart, dtend, eventTimezone, allDay FROM Events ORDER BY _id", null).use { c ->
            c.moveToFirst()   // 14:00 KST = 05:00 UTC, 끝이 시작보다 앞이면 60분
            // 3,600,000 ms is the 60-minute default length.
            assertEquals(1782277200000L, c.getLong(0)); assertEquals(1782277200000L + 3600_000, c.getLong(1))
            assertEquals("Asia/Seoul", c.getString(2))
            c.moveToNext()    // 종일은 UTC 자정부터 하루
            // 86,400,000 ms is one day; all-day rows use the UTC timezone with allDay set to 1.
            assertEquals(1782259200000L, c.getLong(0)); assertEquals(1782259200000L + 86400_000, c.getLong(1))
            assertEquals("UTC", c.getString(2)); assertEquals(1, c.getInt(3))
        }
        // Across both inserts exactly one Reminders row exists.
        assertEquals(1, fake.db.rawQuery("SELECT * FROM Reminders", null).use { it.count })
        // 같은 캘린더·시작에 정규화한 제목이 같으면 중복
        assertEquals("이미 같은 일정 있음", DeviceCal.insert(app, id, ev("[확인필요] 미 팅", "2026-06-24", "14:00"), "너").getString("status"))
        // A date that is not in full year-month-day form throws the no-date message instead of
        // inserting.
        assertEquals("날짜가 없습니다.", fails { DeviceCal.insert(app, id, ev("x", "6/24"), "") })
        // An id with no Calendars row, here 999, throws the message about the missing phone
        // calendar.
        assertTrue(fails { DeviceCal.insert(app, 999, ev("x", "2026-06-24"), "") }.startsWith("휴대폰 캘린더를 찾을 수 없습니다"))
    }

    @Test fun calendarMatch() {
        fun cal(id: Long, name: String) = DeviceCal.Cal(id, name, "", "LOCAL", 0)
        val cals = listOf(cal(1, "업무"), cal(2, "A/S 캘린더"), cal(3, "납품"), cal(4, "X"))
        // "as캘린더" matches "A/S 캘린더", so case, the slash and spaces are ignored in the comparison.
        assertEquals(2L, CalPlatform.match(cals, listOf("as캘린더"))?.id)
        // The hint is split on comma and slash; "없음" matches nothing, and "납품" is tried before
        // "업무", so id 3 wins.
        assertEquals(3L, CalPlatform.match(cals, listOf("없음, 납품/업무"))?.id)      // 조각 순서가 우선
        assertEquals(1L, CalPlatform.match(cals, listOf("", "업무 일정"))?.id)
        // "x" is shorter than two characters and is dropped even though a calendar "X" exists, and
        // "개인" matches nothing.
        assertNull(CalPlatform.match(cals, listOf("x", "개인")))                       // 두 글자 미만은 버림
    }

    @Test fun namesAndPhones() {
        // The name sits between the "통화 녹음 " prefix and the trailing digits, an all-digit name is
        // returned as is, and a missing name gives the unknown-number text.
        assertEquals("홍길동", CallQueue.whoFromFileName("통화 녹음 홍길동_261216_101010.m4a"))
        assertEquals("홍길동", CallQueue.whoFromFileName("통화 녹음 홍길동 261216.m4a"))
        assertEquals("01012345678", CallQueue.whoFromFileName("01012345678.m4a"))
        assertEquals("알 수 없는 번호", CallQueue.whoFromFileName("통화 녹음.m4a"))
        // Seoul numbers get a two-digit area code, other area codes three digits, and a missing
        // leading 0 on a mobile number is restored; unrecognized input such as "12-34" is returned
        // unchanged.
        assertEquals("02-123-4567", ContactSaver.formatPhone("021234567"))
        assertEquals("031-123-4567", ContactSaver.formatPhone("031 123 4567"))
        assertEquals("010-1234-5678", ContactSaver.formatPhone("1012345678"))
        assertEquals("12-34", ContactSaver.formatPhone("12-34"))
        // 상대가 번호뿐이면 이름은 일정의 연락처에서 번호를 뺀 것, 번호는 휴대폰 칸
        val d = ContactSaver.draftFrom(JSONObject().put("contact", "010-1234-5678").put("events", org.json.JSONArray()
            .put(JSONObject().put("contact", "김철수 / 010.1234.5678").put("title", "[확인필요][납품] 견적").put("location", "강남"))), "통화")
        assertEquals("김철수", d.getString("name")); assertEquals("010-1234-5678", d.getString("mobile"))
        assertEquals("", d.getString("phone")); assertEquals("강남", d.getString("address"))
        // The memo ends with the source line and then the title with its bracket tags removed.
        assertTrue(d.getString("memo").endsWith("(통일 · 통화)\n견적"))
        // With no contact or events, a number in the summary is picked up as the phone.
        assertEquals("02-123-4567", ContactSaver.draftFrom(JSONObject().put("summary", "연락처 02-123-4567"), "공유").getString("phone"))
    }

    @Test fun historyAndNames() {
        // After 105 adds only 100 entries remain, newest first, so index 0 is t104.
        repeat(105) { History.add(app, JSONObject().put("title", "t$it")) }
        assertEquals(100, History.all(app).length())
        assertEquals("t104", History.all(app).getJSONObject(0).getString("title"))
        val p = Prefs(app)
        (1..55).forEach { p.rememberName("n$it") }
        p.rememberName(" n3 "); p.rememberName("  ")
        assertEquals(50, p.recentNames.size)
        assertEquals(listOf("n3", "n55", "n54"), p.recentNames.take(3))
    }
}
