/*
 * Main screen with five tabs, each drawn by rebuilding the whole page. show(t) records the tab
 * index, calls page() for a fresh layout, lets that tab's builder fill it, and adds a tab bar
 * whose labels call show again. Every redraw goes through show: settings changes call show(3), and
 * onResume and the update-check callback redraw the current tab. onCreate asks once for
 * notification permission on Android 13 and later, and starts an update check.
 */
package kr.vallelia.schedulehelper

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 시작 화면: 홈 / 명함 / 기록 / 설정 / 도움말 탭. */
class MainActivity : Activity() {
    /**
     * Index into tabs. It is kept only in memory and is not written to the saved state.
     */
    private var tab = 0
    /**
     * Each triple is (label, icon, subtitle). The order must match the when in show: 0 is home, 1
     * cards, 2 history, 3 settings, 4 help.
     */
    private val tabs = listOf(
        Triple("홈", R.drawable.ic_tab_home, "대화·캡처·통화 녹음에서 일정을 찾아 넣습니다"),
        Triple("명함", R.drawable.ic_tab_card, "명함 사진이나 글로 연락처를 만듭니다"),
        Triple("기록", R.drawable.ic_tab_history, "최근 등록한 일정"),
        Triple("설정", R.drawable.ic_tab_settings, "계정·캘린더·자동 등록"),
        Triple("도움말", R.drawable.ic_tab_help, "통일 사용법"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 안드로이드 13+ : 알림 권한은 한 번만 묻는다
        val sp = getSharedPreferences("main", MODE_PRIVATE)
        // SDK 33 is Android 13, where notification permission must be requested at runtime.
        if (Build.VERSION.SDK_INT >= 33 && !sp.getBoolean("askedNotify", false) &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The flag is stored before the request, so a denial is never asked about again.
            sp.edit().putBoolean("askedNotify", true).apply()
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // 새 버전 확인 (6시간에 한 번) — 콜백은 백그라운드 스레드
        AppUpdate.check(this) { if (it != null) runOnUiThread { show(tab) } }
    }

    /**
     * Redraws on every return to the screen, so login state, history and settings show current
     * values.
     */
    override fun onResume() { super.onResume(); show(tab) }

    private fun show(t: Int) {
        tab = t
        val (name, _, sub) = tabs[t]
        // Tab 0 uses the app name as its title and the other tabs use their label. There is no
        // back arrow because this is the root screen.
        val root = page(if (t == 0) getString(R.string.app_name) else name, sub, false)
        when (t) {
            // The else branch covers index 4 and any larger index.
            0 -> home(root); 1 -> cards(root); 2 -> history(root); 3 -> settings(root); else -> help(root)
        }
        // One TextView per tab is spread into bottomBar's vararg. The current tab is tinted
        // PRIMARY and the rest SUB.
        bottomBar(root, *tabs.mapIndexed { i, (label, icon, _) ->
            TextView(this).apply {
                text = label; textSize = 12f; gravity = Gravity.CENTER
                setTextColor(if (i == t) Ui.PRIMARY else Ui.SUB)
                setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
                setOnClickListener { show(i) }
            }
        }.toTypedArray())
    }

    private fun open(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    private fun home(root: LinearLayout) {
        val prefs = Prefs(this)
        // Without a configured account, the only action is the login button, which opens the URL
        // from Prefs.
        if (!prefs.isConfigured) {
            val c = card(root, "로그인", "Google 계정으로 로그인하면 일정을 찾아 캘린더에 넣을 수 있습니다.")
            addFull(c, btn("Google 계정으로 로그인") { open(Prefs(this).loginUrl()) }, 12)
        } else {
            val c = card(root, "${prefs.userName} 님", prefs.userEmail)
            c.addView(text("카카오톡·문자 대화나 캡처, 통화 녹음을 [공유] → 통일로 보내 주세요.", 14f, Ui.TEXT, top = 10))
            addFull(c, btn("대화 붙여넣기") { startActivity(Intent(this, ShareActivity::class.java)) }, 12)
        }
        // The update card appears only when AppUpdate reports an available version.
        AppUpdate.available(this)?.let { info ->
            val c = card(root, "새 버전이 있습니다", "버전 ${info.optString("versionName")}")
            addFull(c, btn("업데이트 받기") { AppUpdate.open(this, info) }, 12)
        }
    }

    private fun cards(root: LinearLayout) {
        val c = card(root, "명함·연락처", "명함을 찍거나 고르면 연락처 칸을 채워 드립니다.")
        // mode is "camera", "gallery" or null; null is used for pasting text.
        fun go(mode: String?) = startActivity(Intent(this, ContactActivity::class.java).putExtra("mode", mode))
        addFull(c, btn("📷  명함 사진 찍기") { go("camera") }, 12)
        addFull(c, btn("🖼  앨범에서 고르기", BtnStyle.SECONDARY) { go("gallery") }, 8)
        addFull(c, btn("📋  글 붙여넣기", BtnStyle.SECONDARY) { go(null) }, 8)
    }

    private fun history(root: LinearLayout) {
        val all = History.all(this)
        // When there is no history, only this notice card is drawn and the loop below does not
        // run.
        if (all.length() == 0) card(root, "기록이 없습니다", "등록한 일정이 여기에 쌓입니다.")
        for (i in 0 until all.length()) {
            val r = all.getJSONObject(i)
            val c = card(root, "${r.optString("status")} · ${r.optString("title")}",
                "${r.optString("startText")} · ${r.optString("calendarName")}")
            c.addView(text("${r.optString("contact")} · ${r.optString("source")}", 13f, Ui.SUB, top = 2))
        }
        // Clears the history and redraws tab 2, which then shows the empty notice.
        if (all.length() > 0) addFull(root, btn("기록 지우기", BtnStyle.TEXT) { History.clear(this); show(2) }, 12)
    }

    /**
     * setSelection(sel, false) sets the start position without animation. The listener skips a
     * pick equal to sel, so reporting the initial position neither writes a preference nor
     * triggers a rebuild.
     */
    private fun spinner(labels: List<String>, sel: Int, onPick: (Int) -> Unit) = Spinner(this).apply {
        adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, labels)
        setSelection(sel, false)
        onItemSelectedListener = OnPickListener { if (it != sel) onPick(it) }
    }

    private fun toggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) = CheckBox(this).apply {
        text = label; textSize = 15f; setTextColor(Ui.TEXT); isChecked = on
        // Every check change is passed straight to onChange, with no comparison to the starting
        // value.
        setOnCheckedChangeListener { _, v -> onChange(v) }
    }

    private fun settings(root: LinearLayout) {
        val prefs = Prefs(this)
        val acc = card(root, "계정", if (prefs.isConfigured) "${prefs.userName} · ${prefs.userEmail}" else "로그인하지 않음")
        if (prefs.isConfigured) {
            acc.addView(text("${prefs.orgName} · ${prefs.role}${if (prefs.isSuper) " · 관리자" else ""}", 13.5f, Ui.SUB, top = 4))
            // Logs out, then redraws settings to show the signed-out account card.
            addFull(acc, btn("로그아웃", BtnStyle.SECONDARY) { prefs.logout(); show(3) }, 10)
        }

        // 캘린더 플랫폼과 기본 휴대폰 캘린더
        val cal = card(root, "캘린더", CalPlatform.all.first { it.first == prefs.calPlatform }.third)
        // keys follows the same order as the labels, so a spinner index maps directly to a
        // platform key.
        val keys = CalPlatform.all.map { it.first }
        addFull(cal, spinner(CalPlatform.all.map { it.second }, keys.indexOf(prefs.calPlatform)) {
            // Redraws the settings tab so the device-calendar section matches the new platform.
            prefs.calPlatform = keys[it]; show(3)
        }, 10)
        // Any platform other than "google" uses phone calendars and so needs calendar permission.
        if (prefs.calPlatform != "google") {
            if (!DeviceCal.hasPermission(this)) {
                addFull(cal, btn("캘린더 권한 허용", BtnStyle.SECONDARY) { requestPermissions(DeviceCal.permissions, 2) }, 10)
            } else {
                val list = CalPlatform.cals(this, prefs.calPlatform)
                cal.addView(fieldLabel("기본 휴대폰 캘린더"))
                if (list.isEmpty()) cal.addView(text("이 플랫폼의 캘린더가 휴대폰에 없습니다.", 13.5f, Ui.DANGER))
                else addFull(cal, spinner(list.map { it.label }, list.indexOfFirst { it.id == prefs.defaultDeviceCalId }.coerceAtLeast(0)) {
                    prefs.defaultDeviceCalId = list[it].id
                })
            }
        }

        // 자동 등록 (0 = 끔)
        val auto = card(root, "자동 등록", "확인을 고르지 않으면 몇 분 뒤 자동으로 등록할지 (0 = 끔)")
        // The numeric input type limits typing to digits.
        val mins = field(prefs.autoRegisterMinutes.toString(), "분", false).apply { inputType = InputType.TYPE_CLASS_NUMBER }
        addFull(auto, row(mins, btn("저장", BtnStyle.SECONDARY) {
            // Text that is not a number is stored as 0, which turns auto-registration off. For
            // example, an empty field gives 0.
            prefs.autoRegisterMinutes = mins.text.toString().toIntOrNull() ?: 0
            Toast.makeText(this, "자동 등록: ${prefs.autoRegisterMinutes}분", Toast.LENGTH_SHORT).show()
        }), 10)

        // 팝업·통화 녹음
        val call = card(root, "통화 녹음·팝업")
        addFull(call, toggle("자동 팝업 (다른 앱 위에 표시)", Popup.isEnabled(this)) {
            Popup.setEnabled(this, it)
            // Turning popups on without overlay permission opens the system overlay settings page
            // for this package.
            if (it && !Settings.canDrawOverlays(this))
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }, 6)
        addFull(call, toggle("통화 녹음 자동 분석", AutoCall.isEnabled(this)) {
            AutoCall.setEnabled(this, it)
            if (it && !AutoCall.hasPermission(this)) requestPermissions(arrayOf(AutoCall.permission), 3)
        })
        addFull(call, toggle("분석 전에 먼저 묻기", AutoCall.askFirst(this)) { AutoCall.setAskFirst(this, it) })
        // A value of 0 means no scan has happened. The log entries are appended one per line under
        // the time.
        val last = AutoCall.lastScan(this)
        call.addView(text("마지막 확인: " + (if (last > 0) SimpleDateFormat("M/d HH:mm", Locale.KOREAN).format(Date(last)) else "없음") +
            AutoCall.log(this).joinToString("") { "\n$it" }, 12.5f, Ui.SUB, top = 6))

        val ver = card(root, "버전", AppUpdate.currentName(this))
        addFull(ver, btn("업데이트 확인", BtnStyle.SECONDARY) {
            // The callback does not run on the UI thread, so the toast and redraw are posted to
            // it.
            AppUpdate.check(this, true) { info ->
                runOnUiThread {
                    Toast.makeText(this, if (info != null) "새 버전 ${info.optString("versionName")}" else "최신 버전입니다",
                        Toast.LENGTH_SHORT).show()
                    // When a new version is found, the app switches to the home tab, where the
                    // update card is shown.
                    if (info != null) show(0)
                }
            }
        }, 10)
    }

    private fun help(root: LinearLayout) {
        val c = card(root, "이렇게 씁니다")
        c.addView(text("• 카카오톡 대화(또는 대화 내보내기 파일)·문자를 [공유] → 통일로 보내면 약속을 찾아 캘린더에 넣을지 묻습니다.\n" +
            "• 대화·메모 캡처 사진도 [공유]로 보내면 사진 속 날짜와 시간을 찾습니다.\n" +
            "• 통화 녹음 파일을 [공유]하거나, 설정에서 '통화 녹음 자동 분석'을 켜면 통화가 끝날 때 일정을 찾습니다.\n" +
            "• 명함 탭에서 명함을 찍으면 연락처로 저장하거나 VCF 파일로 보낼 수 있습니다.", 14f, Ui.TEXT, top = 8))
        addFull(c, btn("다운로드 페이지", BtnStyle.SECONDARY) { open(AppUpdate.PAGE) }, 12)
    }
}
