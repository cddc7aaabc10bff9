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
    private fun screen(a: android.app.Activity) = screenText(a.window.decorView)
    private fun tap(a: android.app.Activity, label: String) {
        fun find(v: android.view.View): TextView? = when (v) {
            is TextView -> v.takeIf { it.text.toString() == label }
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        assertTrue("버튼 없음: $label", find(a.window.decorView)!!.performClick())
        Host.idle()
    }

    @Test fun signIn() {
        val a = main()
        tap(a, "Google 계정으로 로그인")
        val browse = shadowOf(a).nextStartedActivity
        assertEquals(Prefs.LOGIN_URL, browse.dataString)
        Host.login(app)
        val p = Prefs(app)
        assertTrue(p.isConfigured)
        assertEquals("https://app.example/api", p.serverUrl)
        assertTrue(p.userName.isNotEmpty() && p.userEmail.contains("@"))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(screen(main()).contains("${p.userName} 님"))
        // 토큰 없는 링크는 아무것도 저장하지 않는다
        p.logout()
        Robolectric.buildActivity(LoginActivity::class.java,
            Intent(Intent.ACTION_VIEW, android.net.Uri.parse("tongil://login?name=x"))).setup()
        assertFalse(Prefs(app).isConfigured)
    }
}
