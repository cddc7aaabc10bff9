/*
 * Shows one pending extraction for review and lets the user either drop it or save the edits and
 * queue a creation job. The pending id comes from the "id" extra; when there is none, a new
 * UUID-keyed entry with blank dates is built from the "manualReply" JSON. Each event card adds a
 * closure to edits that copies its text fields back into the shared event JSON. The calendar
 * spinner writes its choice into that same JSON at once, but nothing is stored until [등록] saves p.
 * visibleId holds this entry's id only between onResume and onPause.
 */
package kr.vallelia.schedulehelper

import android.app.Activity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import java.util.UUID
import org.json.JSONObject

/** 추출된 일정 확인·수정 → 등록 / 무시. 보고 있는 동안은 자동 등록을 미룬다. */
class ConfirmActivity : Activity() {
    companion object {
        // 지금 앞에 보이는 대기 건 id (AutoCreateWorker 가 읽음)
        @Volatile var visibleId: String? = null
    }

    /**
     * Stays empty when neither extra is present, and the lookup below then decides whether
     * anything is shown.
     */
    private var id = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 날짜·시간이 없던 응답이면 새 대기 건을 만들어 사용자가 정하게 한다
        id = intent.getStringExtra("id") ?: intent.getStringExtra("manualReply")?.let {
            UUID.randomUUID().toString().also { nid ->
                PendingStore.fromReplyManual(this, nid, intent.getStringExtra("source") ?: "통화", JSONObject(it))
            }
        } ?: ""
        val p = PendingStore.get(this, id)
        // A missing entry ends the screen before any view is built.
        if (p == null) {
            Toast.makeText(this, "이미 처리된 일정입니다", Toast.LENGTH_SHORT).show(); finish(); return
        }
        val root = page(getString(R.string.confirm_title), "고친 뒤 [등록]을 누르면 캘린더에 넣습니다", true)
        val info = card(root, "${p.optString("source")} · ${p.optString("contact").ifEmpty { "상대방" }}")
        if (p.optString("summary").isNotEmpty()) info.addView(text(p.optString("summary"), 13.5f, Ui.SUB, top = 6))

        // 고를 수 있는 캘린더: 서버의 구글 캘린더 + 휴대폰 캘린더 (target, 이름, 기기 캘린더 id)
        val google = Prefs(this).cachedCalendars
        // Cached server calendars may be objects with a "name" or plain strings. Either way they
        // become ("google", name, -1L), where -1L means there is no device calendar id.
        val cals = (0 until google.length()).map {
            Triple("google", google.optJSONObject(it)?.optString("name") ?: google.optString(it), -1L)
        } + DeviceCal.list(this).map { Triple("device", it.label, it.id) }

        val events = p.getJSONArray("events")
        // The edits are applied only when [등록] is pressed, so [무시] never copies the typed text
        // into p.
        val edits = mutableListOf<() -> Unit>()
        for (i in 0 until events.length()) {
            val e = events.getJSONObject(i)
            val task = e.optString("kind") == "할일"
            val c = card(root, if (task) "할일" else "일정 ${i + 1}")
            fun input(label: String, key: String, hint: String): EditText {
                c.addView(fieldLabel(label))
                return field(e.optString(key), hint, false).also { addFull(c, it) }
            }
            val title = input("제목", "title", "제목")
            val date = input(if (task) "마감일" else "날짜", "date", "예: 2026-06-24")
            val start = if (task) null else input("시작", "start_time", "예: 14:00 (비우면 종일)")
            val end = if (task) null else input("끝", "end_time", "예: 15:00")
            // Each closure captures this event's own fields. Tasks have no start or end field, so
            // only title and date are written back for them.
            edits += {
                e.put("title", title.text.toString().trim()).put("date", date.text.toString().trim())
                start?.let { e.put("start_time", it.text.toString().trim()) }
                end?.let { e.put("end_time", it.text.toString().trim()) }
            }
            // Tasks get no calendar picker.
            if (task) continue
            // 지금 캘린더가 목록에 없으면 맨 앞에 둔다
            val now = Triple(e.optString("target", "google"), e.optString("calendar_name"), e.optLong("device_cal_id", -1L))
            val opts = cals.toMutableList()
            // Device entries match by calendar id and Google entries match by name. For example, a
            // current choice of ("device", "업무", 5) selects the list entry whose id is 5, whatever
            // its label.
            var sel = opts.indexOfFirst { if (now.first == "device") it.third == now.third else it.second == now.second }
            // If the current calendar is not in the list, it is inserted at index 0 and selected,
            // so opening the screen does not change it.
            if (sel < 0) { opts.add(0, now); sel = 0 }
            c.addView(fieldLabel("캘린더"))
            val sp = Spinner(this).apply {
                adapter = ArrayAdapter(this@ConfirmActivity, android.R.layout.simple_spinner_dropdown_item,
                    opts.map { (if (it.first == "device") "📱 " else "📅 ") + it.second.ifEmpty { "자동 추천" } })
                setSelection(sel)
                onItemSelectedListener = OnPickListener { k ->
                    val o = opts[k]
                    e.put("target", o.first).put("calendar_name", o.second)
                    // Switching to a Google calendar removes any device_cal_id left over from an
                    // earlier device choice.
                    if (o.first == "device") e.put("device_cal_id", o.third) else e.remove("device_cal_id")
                }
            }
            addFull(c, sp)
        }

        bottomBar(root,
            btn("무시", BtnStyle.DANGER) {
                // Removes the entry, its pending auto-registration and its notification together.
                PendingStore.remove(this, id); Workers.cancelAutoCreate(this, id); Notifier.cancel(this, id); finish()
            },
            btn("등록") {
                // The edits run before save so the stored JSON carries the typed text. The auto
                // job is cancelled before the create job is queued, so the delayed path does not
                // register the entry a second time.
                edits.forEach { it() }
                PendingStore.save(this, id, p)
                Workers.cancelAutoCreate(this, id)
                Workers.enqueueCreate(this, id)
                Notifier.cancel(this, id)
                Toast.makeText(this, "캘린더에 등록 중입니다…", Toast.LENGTH_SHORT).show()
                finish()
            })
    }

    /**
     * visibleId is set only while the screen is in the foreground and cleared again on pause.
     */
    override fun onResume() { super.onResume(); visibleId = id }
    override fun onPause() { super.onPause(); visibleId = null }
}
