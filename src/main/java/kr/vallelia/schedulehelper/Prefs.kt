package kr.vallelia.schedulehelper

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class Prefs(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    companion object {
        const val SERVER = "https://server.example"
        const val LOGIN_URL = "$SERVER/auth/start?app=1"
        const val DEFAULT_API = "$SERVER/api"
    }

    var serverUrl: String
        get() = prefs.getString("serverUrl", "") ?: ""
        set(v) { prefs.edit().putString("serverUrl", v.trim()).apply() }

    // 로그인을 시작할 때마다 새로 만드는 값 — 돌아온 딥링크의 state 가 같아야 토큰을 받는다
    var loginState: String
        get() = prefs.getString("loginState", "") ?: ""
        set(v) { prefs.edit().putString("loginState", v).apply() }

    fun loginUrl() = "$LOGIN_URL&state=" + UUID.randomUUID().toString().also { loginState = it }

    var appKey: String
        get() = prefs.getString("appKey", "") ?: ""
        set(v) { prefs.edit().putString("appKey", v.trim()).apply() }

    val isConfigured: Boolean
        get() = serverUrl.startsWith("https://") && appKey.isNotEmpty()

    // 최근 이름 목록 — 최대 50개, 최근 것이 앞으로
    var recentNames: List<String>
        get() = (prefs.getString("recentNames", "") ?: "")
            .split('\n').filter { it.isNotBlank() }
        set(v) { prefs.edit().putString("recentNames", v.take(50).joinToString("\n")).apply() }

    fun rememberName(name: String) {
        // Names are trimmed before comparing, so " A " and "A" share one entry. Blank input is
        // ignored.
        val n = name.trim()
        if (n.isEmpty()) return
        // Moves the name to the front and drops its older copy. The setter then keeps only the
        // first 50.
        recentNames = (listOf(n) + recentNames.filter { it != n })
    }

    // 캘린더 목록 캐시 (읽기 실패 시 빈 배열)
    var cachedCalendars: JSONArray
        get() = try { JSONArray(prefs.getString("calendars", "[]")) } catch (e: Exception) { JSONArray() }
        set(v) { prefs.edit().putString("calendars", v.toString()).apply() }

    // 일정 저장 기본값: "google" 또는 "device"
    var defaultTarget: String
        get() = prefs.getString("defaultTarget", "google") ?: "google"
        set(v) { prefs.edit().putString("defaultTarget", v).apply() }

    // 기본 캘린더 플랫폼 — 저장값이 없으면 defaultTarget에서 정함, 저장 시 defaultTarget도 맞춤
    var calPlatform: String
        get() = prefs.getString("calPlatform", null)
            ?: if (defaultTarget == "device") "phone" else "google"
        set(v) { prefs.edit().putString("calPlatform", v)
            .putString("defaultTarget", if (v == "google") "google" else "device").apply() }

    // 기본 기기 캘린더 ID (-1 = 지정 안 함)
    var defaultDeviceCalId: Long
        get() = prefs.getLong("defaultDeviceCalId", -1L)
        set(v) { prefs.edit().putLong("defaultDeviceCalId", v).apply() }

    // 내 계정 정보
    var userEmail: String
        get() = prefs.getString("userEmail", "") ?: ""
        set(v) { prefs.edit().putString("userEmail", v).apply() }

    var orgName: String
        get() = prefs.getString("orgName", "") ?: ""
        set(v) { prefs.edit().putString("orgName", v).apply() }

    var role: String
        get() = prefs.getString("role", "member") ?: "member"
        set(v) { prefs.edit().putString("role", v).apply() }

    var isSuper: Boolean
        get() = prefs.getBoolean("isSuper", false)
        set(v) { prefs.edit().putBoolean("isSuper", v).apply() }

    // 서버 응답(JSONObject)의 계정 정보 반영 — org/user는 값이 있을 때만, role은 비면 "member"
    fun saveWho(r: JSONObject) {
        r.optString("org").takeIf { it.isNotEmpty() }?.let { orgName = it }
        r.optString("user").takeIf { it.isNotEmpty() }?.let { userName = it }
        // A role key that is present but empty would otherwise store "", so ifEmpty maps it to
        // "member".
        role = r.optString("role", "member").ifEmpty { "member" }
        isSuper = r.optBoolean("super", false)
    }

    // 로그아웃 — 키/계정 상태와 서버 주소 비움
    fun logout() {
        // Recent names, cached calendars, save target, platform, device calendar and minutes
        // survive logout.
        prefs.edit().remove("appKey").remove("userName").remove("userEmail")
            .remove("orgName").remove("role").remove("isSuper").remove("serverUrl").apply()
    }

    var userName: String
        get() = prefs.getString("userName", "") ?: ""
        set(v) { prefs.edit().putString("userName", v).apply() }

    // 분 단위 값 — 0~1440으로 제한
    var autoRegisterMinutes: Int
        get() = prefs.getInt("autoRegisterMinutes", 10)
        set(v) { prefs.edit().putInt("autoRegisterMinutes", v.coerceIn(0, 1440)).apply() }
}
