/*
 * Exercises the start screen: the sign-in round trip with its state check, the history tab, the
 * settings tab writing to Prefs, Popup and AutoCall, and the update notice driven by the stub's
 * newer version. Screens are inspected as plain text and controlled with tap() and views().
 * settingsTab signs in and installs FakeCalendar before it opens the screen.
 */
package kr.vallelia.schedulehelper

import android.content.Intent
import android.widget.Spinner
import android.widget.CheckBox
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** 시작 화면: 로그인, 기록, 설정, 업데이트. */
class MainActivityTest : HostTest() {
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test fun signIn() {
        val a = main()
        tap(a, "Google 계정으로 로그인")
        val browse = shadowOf(a).nextStartedActivity
        // The login button opens a browser on LOGIN_URL with a "&state=" value appended, and that
        // value must come back with the deep link.
        assertTrue(browse.dataString!!.startsWith(Prefs.LOGIN_URL + "&state="))
        // 다른 곳에서 시작한 로그인의 링크(다른 state)는 토큰을 받지 않는다
        Robolectric.buildActivity(LoginActivity::class.java,
            Intent(Intent.ACTION_VIEW, Host.signInLink(Prefs.LOGIN_URL + "&state=other"))).setup()
        assertFalse(Prefs(app).isConfigured)
        // This link comes from the browser URL, with the matching state, so it configures the app.
        Host.login(app, Host.signInLink(browse.dataString!!))
        val p = Prefs(app)
        assertTrue(p.isConfigured)
        assertEquals("https://app.example/api", p.serverUrl)
        assertTrue(p.userName.isNotEmpty() && p.userEmail.contains("@"))
        // After a successful login, LoginActivity opens MainActivity, which shows on the
        // application's shadow.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(screen(main()).contains("${p.userName} 님"))
        // 토큰 없는 링크는 아무것도 저장하지 않는다
        p.logout()
        Robolectric.buildActivity(LoginActivity::class.java,
            Intent(Intent.ACTION_VIEW, android.net.Uri.parse("tongil://login?name=x"))).setup()
        assertFalse(Prefs(app).isConfigured)
    }

    @Test fun historyTab() {
        // The row shows as three lines: "status · title", "start · calendar" and "contact ·
        // source".
        History.add(app, JSONObject().put("status", "등록").put("title", "납품 미팅").put("startText", "2026-12-24 15:00")
            .put("calendarName", "납품").put("contact", "홍길동").put("source", "공유"))
        val a = main()
        tap(a, "기록")
        assertTrue(screen(a).contains("등록 · 납품 미팅\n2026-12-24 15:00 · 납품\n홍길동 · 공유"))
        tap(a, "기록 지우기")
        assertEquals(0, History.all(app).length())
        assertTrue(screen(a).contains("기록이 없습니다"))
    }

    /**
     * Calendar permissions let DeviceCal.list read the FakeCalendar rows that settingsTab
     * installs.
     */
    override fun grants() = arrayOf(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR)

    @Test fun settingsTab() {
        Host.login(app)
        FakeCalendar.install("업무" to "LOCAL", "개인" to "LOCAL")
        val a = main()
        tap(a, "설정")
        // Idling after setSelection lets the spinner's selection listener save the choice to
        // Prefs.
        fun pick(n: Int, pos: Int) { views<Spinner>(a)[n].setSelection(pos); Host.idle() }
        pick(0, 3)                                         // 기타 휴대폰 캘린더
        assertEquals("phone", Prefs(app).calPlatform)
        // The second spinner lists phone calendars sorted by name, so position 1 must equal the
        // second entry of DeviceCal.list.
        pick(1, 1)                                         // 두 번째 휴대폰 캘린더 (이름순: 개인, 업무)
        assertEquals(DeviceCal.list(app)[1].id, Prefs(app).defaultDeviceCalId)
        views<android.widget.EditText>(a)[0].setText("5")
        tap(a, "저장")
        assertEquals(5, Prefs(app).autoRegisterMinutes)
        // Turning on the popup also opens the system overlay-permission screen.
        tap(a, "자동 팝업 (다른 앱 위에 표시)")
        assertTrue(Popup.isEnabled(app))
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).nextStartedActivity.action)
        tap(a, "통화 녹음 자동 분석")
        assertTrue(AutoCall.isEnabled(app))
        tap(a, "분석 전에 먼저 묻기")
        assertFalse(AutoCall.askFirst(app))
        tap(a, "로그아웃")
        assertFalse(Prefs(app).isConfigured)
        assertTrue(screen(a).contains("로그인하지 않음"))
    }

    @Test fun update() {
        val a = main()
        // The notice appears only after the background version check against the stub, which
        // reports the newer versionCode from serverProps.
        Host.waitUntil("새 버전 안내") { screen(a).contains("새 버전이 있습니다") }
        tap(a, "업데이트 받기")
        // The tap opens the stub's APK download address.
        assertEquals("https://app.example/apk/tongil.apk", shadowOf(a).nextStartedActivity.dataString)
    }
}
