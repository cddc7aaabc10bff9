package kr.vallelia.schedulehelper

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import org.json.JSONObject

// 딥링크(login 호스트)로 받은 토큰과 사용자 정보를 저장한 뒤 메인 화면으로 보냅니다.
// 이 앱이 시작한 로그인(같은 state)에서 돌아온 링크만 받습니다.
class LoginActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = intent.data
        val token = data?.getQueryParameter("token")
        val state = data?.getQueryParameter("state")
        val prefs = Prefs(this)
        if (data == null || data.host != "login" || token.isNullOrEmpty() ||
            state.isNullOrEmpty() || state != prefs.loginState) { finish(); return }

        prefs.loginState = ""                                 // state 는 한 번만 쓴다
        prefs.serverUrl = "https://app.example/api"
        prefs.appKey = token                                  // 토큰 저장
        prefs.userName = data.getQueryParameter("name") ?: ""
        prefs.userEmail = data.getQueryParameter("email") ?: ""
        Toast.makeText(this, "로그인했습니다 · ${prefs.userName}", Toast.LENGTH_SHORT).show()

        // 백그라운드로 캘린더 목록을 받아 캐시 (실패해도 로그인은 진행)
        Thread {
            try {
                val who = Api.call(applicationContext, JSONObject().put("action", "calendars"))
                prefs.saveWho(who)
                who.optJSONArray("calendars")?.let { prefs.cachedCalendars = it }
            } catch (_: Exception) {}
        }.start()

        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }
}
