/*
 * Builds a contact draft from a schedule result and opens the system insert-contact screen with
 * it. draftFrom takes the first event and the counterpart name, finds a phone through findPhone
 * and formatPhone, and returns a JSON object using the keys that open reads. open turns each
 * non-empty key into an insert extra or a data row. Nothing is written to the contacts provider
 * here.
 */
package kr.vallelia.schedulehelper

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

// 연락처 저장. 시스템 "새 연락처 만들기" 화면을 미리 채워서 띄운다 — 권한 불필요,
// 저장 버튼은 사람이 누른다.
object ContactSaver {

    /**
     * Matches a 0, then 1–2, 3–4 and 4 digits, with each group optionally split by a hyphen, space
     * or dot, e.g. "010 1234 5678" or "02.123.4567".
     */
    private val PHONE = Regex("""0\d{1,2}[- .]?\d{3,4}[- .]?\d{4}""")

    /**
     * Texts are searched in argument order and the first match wins after formatting. With no
     * match anywhere the result is "", which callers treat as no phone.
     */
    fun findPhone(vararg texts: String): String {
        for (t in texts) { PHONE.find(t)?.let { return formatPhone(it.value) } }
        return ""
    }

    // 국내 번호에 하이픈을 붙인다(010-1234-5678 등).
    fun formatPhone(raw: String): String {
        // Separators are dropped first, so "010.1234.5678" and "01012345678" both become 11 digits
        // before the length checks.
        val d = raw.filter { it.isDigit() }
        // 앞자리 0이 빠진 9~10자리 번호는 0을 붙인다.
        val n = if (d.length in 9..10 && !d.startsWith("0")) "0$d" else d
        // Numbers starting with "02" split after two digits and others after three: "0212345678"
        // gives 02-1234-5678, "0311234567" gives 031-123-4567, and "01012345678" gives
        // 010-1234-5678. Any other length returns the raw input unchanged, separators included.
        return when {
            n.startsWith("02") && n.length == 9 -> "${n.take(2)}-${n.substring(2, 5)}-${n.takeLast(4)}"
            n.startsWith("02") && n.length == 10 -> "${n.take(2)}-${n.substring(2, 6)}-${n.takeLast(4)}"
            n.length == 10 -> "${n.take(3)}-${n.substring(3, 6)}-${n.takeLast(4)}"
            n.length == 11 -> "${n.take(3)}-${n.substring(3, 7)}-${n.takeLast(4)}"
            else -> raw
        }
    }

    // 상대가 이름/회사 없이 전화번호뿐인가 ("010-1234-5678" 등).
    fun isNumberOnly(name: String): Boolean =
        name.isNotEmpty() && name.all { it.isDigit() || it == '-' || it == ' ' }

    /** 확정된 연락처를 시스템 연락처 화면에 채워 연다. */
    fun open(ctx: Context, c: JSONObject) {
        val intent = Intent(ContactsContract.Intents.Insert.ACTION)
            .setType(ContactsContract.RawContacts.CONTENT_TYPE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .apply {
                // optString returns "" for missing keys, so this skips them and the screen gets
                // only the fields that have values.
                fun put(key: String, value: String) { if (value.isNotEmpty()) putExtra(key, value) }

                // With no person name, the company becomes the display name.
                val name = c.optString("name").ifEmpty { c.optString("company") }
                put(ContactsContract.Intents.Insert.NAME, name)
                put(ContactsContract.Intents.Insert.COMPANY, c.optString("company"))
                // Department and title join with one space, so one alone yields just that value,
                // and neither yields "", which is skipped.
                put(ContactsContract.Intents.Insert.JOB_TITLE,
                    listOf(c.optString("department"), c.optString("title"))
                        .filter { it.isNotEmpty() }.joinToString(" "))
                put(ContactsContract.Intents.Insert.EMAIL, c.optString("email"))
                put(ContactsContract.Intents.Insert.POSTAL, c.optString("address"))
                put(ContactsContract.Intents.Insert.NOTES, c.optString("memo"))

                // Each non-empty number becomes its own Phone row with its type, so mobile, work
                // and fax stay apart.
                val rows = listOf(
                    c.optString("mobile") to ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                    c.optString("phone") to ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                    c.optString("fax") to ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
                ).filter { it.first.isNotEmpty() }
                // 행 값은 로컬 put(인텐트 extra)이 아니라 ContentValues에 넣는다.
                val data = ArrayList<ContentValues>().apply {
                    rows.forEach { (num, type) ->
                        add(ContentValues().apply {
                            this.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            this.put(ContactsContract.CommonDataKinds.Phone.NUMBER, num)
                            put(ContactsContract.CommonDataKinds.Phone.TYPE, type)
                        })
                    }
                    if (c.optString("website").isNotEmpty()) add(ContentValues().apply {
                        this.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        this.put(ContactsContract.CommonDataKinds.Website.URL, c.optString("website"))
                        put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK)
                    })
                }
                // The DATA extra is attached only when there is at least one phone or website row.
                if (data.isNotEmpty()) {
                    putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data)
                }
            }
        // If no app can take the insert action or the start fails, a long toast is shown and the
        // exception is not rethrown.
        try { ctx.startActivity(intent) } catch (e: Exception) {
            Toast.makeText(ctx, "연락처 앱을 열 수 없습니다.", Toast.LENGTH_LONG).show()
        }
    }

    /** 결과의 첫 일정(self)과 상대 정보에서 연락처 초안(JSON)을 만든다. */
    fun draftFrom(p: JSONObject, source: String): JSONObject {
        // A missing or empty events array falls back to an empty object, so every self field below
        // reads as "".
        val self = p.optJSONArray("events")?.optJSONObject(0) ?: JSONObject()
        // 이름은 결과의 contact를 쓴다.
        val who = p.optString("contact")
        // 상대 이름이 전화번호뿐이면 그 번호도 전화 후보에 넣고, 이름은 일정의 contact에서 번호를 뺀 것으로 한다.
        val whoIsPhone = isNumberOnly(who)
        // The candidate order sets priority: the event contact, then the counterpart name only
        // when it is a bare number, then the event details, then the summary.
        val phone = findPhone(self.optString("contact"), if (whoIsPhone) who else "", self.optString("details"), p.optString("summary"))
        // For a bare-number counterpart, phone matches are cut from the event contact and spaces,
        // commas and slashes are trimmed, e.g. "Lee / 010-1234-5678" becomes "Lee".
        val name = if (isNumberOnly(who)) self.optString("contact").replace(PHONE, "").trim(' ', ',', '/') else who
        // 메모에 등록일을 넣는다.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(Date())
        // 일정 제목 앞에 붙는 [..] 태그는 연락처 메모에서 뺀다.
        val cleanTitle = self.optString("title").replace(Regex("""^(\[[^]]+]\s*)+"""), "")
        // Numbers starting with 01 go to mobile and all others go to phone, so at most one of the
        // two is set. Company stays empty. A title like "[A][B] Lunch" enters the memo as "Lunch",
        // below the date line.
        return JSONObject()
            .put("name", name)
            .put("company", "")
            .put("mobile", if (phone.startsWith("01")) phone else "")
            .put("phone", if (phone.isNotEmpty() && !phone.startsWith("01")) phone else "")
            .put("address", self.optString("location"))
            .put("memo", listOf("등록일: $date (통일 · $source)", cleanTitle).filter { it.isNotEmpty() }.joinToString("\n"))
    }
}
