/*
 * Reads contact details from business-card photos (camera or gallery) or from pasted text by
 * sending them to a server action named "extractContact". Each returned person becomes an editable
 * form. onCreate chooses the input path from intent extras, and camera and gallery results come
 * back through onActivityResult, so every path ends in analyze. analyze encodes the images and
 * makes the call on a worker thread, then builds forms with showForms on the UI thread. Every form
 * is kept in forms: each form's own button saves one person, while the shared VCF buttons export
 * all of them.
 */
package kr.vallelia.schedulehelper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * 명함 사진·텍스트 → 연락처 추출 → 연락처 저장 / VCF 생성·공유.
 * 진입: mode=camera(사진찍기), mode=gallery(앨범), 또는 바로 이미지/텍스트 전달.
 */
class ContactActivity : Activity() {

    private lateinit var body: LinearLayout
    /**
     * The spinner is added first, so it is child 0; analyze's failure path hides it by that index.
     */
    private lateinit var statusBox: LinearLayout
    private lateinit var statusText: TextView

    /**
     * Only takePhoto assigns this, and analyze deletes the file it points to after a successful
     * call.
     */
    private var shot: Uri? = null                       // 카메라로 찍은 사진 임시 Uri(분석 후 삭제)
    /**
     * Each pair holds the server's contact object and that person's inputs, keyed by the keys in
     * CONTACT_FIELDS. Entries are only ever appended.
     */
    private val forms = mutableListOf<Pair<JSONObject, Map<String, EditText>>>() // 인물별 폼+값
    /**
     * Both date strings are fixed when the activity is created, not at save time.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(Date())
    private val code6 = SimpleDateFormat("yyMMdd", Locale.KOREA).format(Date())   // 이름 뒤에 붙이는 등록일 6자리

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        body = page("명함·연락처", "사진이나 글에서 연락처를 찾아 저장합니다", true)

        statusText = text("", 14f, Ui.SUB)
        statusBox = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = rounded(Color.WHITE, 14)
            setPadding(dp(14), dp(14), dp(14), dp(14))
            visibility = View.GONE
            addView(ProgressBar(this@ContactActivity),
                LinearLayout.LayoutParams(dp(24), dp(24)).apply { rightMargin = dp(10) })
            addView(statusText, LinearLayout.LayoutParams(0, -2, 1f))
        }
        addFull(body, statusBox, 4)

        // 진입 분기
        val imgs = intent.getStringArrayListExtra("images")
        val txt = intent.getStringExtra("text")
        // The checks run in priority order: an image list, then text, then a mode extra, and
        // finally the paste box.
        when {
            !imgs.isNullOrEmpty() -> analyze(imgs.map { Uri.parse(it) }, null)
            !txt.isNullOrBlank() -> analyze(emptyList(), txt)
            intent.getStringExtra("mode") == "camera" -> takePhoto()
            intent.getStringExtra("mode") == "gallery" -> pickImages()
            else -> askText()
        }
    }

    // ---------------- 입력 단계 ----------------

    private fun takePhoto() {
        val dir = File(cacheDir, "shots").apply { mkdirs() }
        val f = File(dir, "card_${System.currentTimeMillis()}.jpg")
        // The authority must match a FileProvider declared for the app, or getUriForFile throws
        // before the try block.
        shot = FileProvider.getUriForFile(this, "$packageName.files", f)
        try {
            // The camera writes the picture straight to shot through EXTRA_OUTPUT, so case 10
            // ignores the returned data.
            startActivityForResult(
                Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, shot)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 10)
        } catch (e: Exception) {
            Toast.makeText(this, "카메라를 열 수 없습니다", Toast.LENGTH_LONG).show(); finish()
        }
    }

    private fun pickImages() {
        // With EXTRA_ALLOW_MULTIPLE the picker may return several images in clipData instead of
        // data.
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true).addCategory(Intent.CATEGORY_OPENABLE), 11)
    }

    private fun askText() {
        val c = card(body, "글 붙여넣기", "문자·카톡·이메일 서명 등 연락처가 들어 있는 글을 붙여넣으세요.")
        val et = field("", "예: 홍길동 대표 / 예시상사(주) / 010-1234-5678 …", true)
        et.minLines = 6; addFull(c, et)
        addFull(c, btn("연락처 찾기") {
            val s = et.text.toString().trim()
            if (s.isEmpty()) { Toast.makeText(this, "글을 넣어 주세요", Toast.LENGTH_SHORT).show(); return@btn }
            c.visibility = View.GONE; analyze(emptyList(), s)
        }, 12)
    }

    @Deprecated("startActivityForResult 사용")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any cancel from the camera or the picker closes the activity instead of showing an empty
        // page.
        if (resultCode != RESULT_OK) { finish(); return }
        when (requestCode) {
            10 -> shot?.let { analyze(listOf(it), null) }
            11 -> {
                val uris = mutableListOf<Uri>()
                // At most the first 4 picked images are used.
                data?.clipData?.let { for (i in 0 until minOf(it.itemCount, 4)) uris += it.getItemAt(i).uri }
                // A single pick arrives in data.data rather than in clipData.
                if (uris.isEmpty()) data?.data?.let { uris += it }
                if (uris.isEmpty()) finish() else analyze(uris, null)
            }
        }
    }

    // ---------------- 분석(서버) ----------------

    private fun analyze(images: List<Uri>, text: String?) {
        // Without a configured account the server cannot be called, so the activity closes before
        // any work starts.
        if (!Prefs(this).isConfigured) {
            Toast.makeText(this, "먼저 Google 계정으로 로그인해 주세요", Toast.LENGTH_LONG).show(); finish(); return
        }
        statusBox.visibility = View.VISIBLE
        statusText.text = if (images.isNotEmpty()) "명함 읽는 중… (10~20초)" else "연락처 찾는 중…"
        Thread {
            try {
                val arr = JSONArray()
                for (u in images) {
                    // One unreadable image aborts the whole batch, because the exception skips to
                    // the catch that shows the failure.
                    val bmp = Img.loadScaled(this, u, 2000) ?: throw RuntimeException("사진을 열 수 없습니다.")
                    val out = ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.JPEG, 88, out)
                    arr.put(JSONObject().put("mimeType", "image/jpeg")
                        .put("base64", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)))
                }
                // A null text is sent as an empty string, so the request always carries the key.
                val res = Api.call(this, JSONObject().put("action", "extractContact").put("images", arr).put("text", text ?: ""))
                // Deletion failures are ignored. On the error path this line is never reached, so
                // the photo stays in the cache.
                shot?.let { try { contentResolver.delete(it, null, null) } catch (e: Exception) { } } // 임시 사진 제거
                val contacts = res.optJSONArray("contacts") ?: JSONArray()
                runOnUiThread {
                    statusBox.visibility = View.GONE
                    // An empty result still shows one blank form, so the user can type the contact
                    // by hand.
                    if (contacts.length() == 0) {
                        card(body, "연락처를 찾지 못했습니다", "명함이 잘 보이게 다시 찍거나 직접 입력하세요.")
                        showForms(listOf(JSONObject()))
                    } else {
                        showForms((0 until contacts.length()).map { contacts.getJSONObject(it) })
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    statusText.text = "실패: ${e.message}"; statusText.setTextColor(Ui.DANGER)
                    // The status box stays visible with the error text and no forms, and the user
                    // has no retry here.
                    statusBox.getChildAt(0).visibility = View.GONE
                }
            }
        }.start()
    }

    // ---------------- 결과 폼 (인물별) ----------------

    private fun showForms(contacts: List<JSONObject>) {
        // One checkbox serves every form and both VCF buttons. Its state is kept in the "contact"
        // preferences under "code6", so it carries over between uses.
        val code = CheckBox(this).apply {
            text = "이름 뒤에 등록일 6자리 붙이기 (예: 홍길동$code6)"
            isChecked = getSharedPreferences("contact", MODE_PRIVATE).getBoolean("code6", false)
            setOnCheckedChangeListener { _, v ->
                getSharedPreferences("contact", MODE_PRIVATE).edit().putBoolean("code6", v).apply()
            }
        }
        contacts.forEachIndexed { i, c ->
            val form = card(body, if (contacts.size > 1) "연락처 ${i + 1}" else "연락처 확인")
            val inputs = LinkedHashMap<String, EditText>()
            for ((key, label) in CONTACT_FIELDS) {
                form.addView(fieldLabel(label))
                val v = when (key) {
                    "memo" -> listOf(c.optString("memo"), "등록일: $today (통일 명함)").filter { it.isNotEmpty() }.joinToString("\n")
                    else -> c.optString(key)
                }
                val et = field(v, label, key == "memo" || key == "address")
                if (key == "mobile" || key == "fax" || key == "phone") et.inputType = InputType.TYPE_CLASS_PHONE
                if (key == "email") et.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                if (key == "memo") et.minLines = 2
                addFull(form, et)
                inputs[key] = et
            }
            // The checkbox is read at click time, so toggling it after the forms are built still
            // applies.
            addFull(form, btn("📇  연락처에 저장") { insertContact(read(inputs, code.isChecked)) }, 14)
            forms += c to inputs
        }
        // 공용 VCF 버튼
        val vc = card(body, "VCF 파일", "연락처 파일(.vcf)로 만들어 카톡·메일로 보내거나 다른 휴대폰·PC 주소록에 넣을 수 있습니다. 메모에 등록일이 들어갑니다.")
        addFull(vc, code, 4)
        addFull(vc, row(btn("📤  VCF 공유", BtnStyle.SECONDARY) { Vcf.share(this, saveVcf(code.isChecked)) },
            btn("📥  주소록으로 열기", BtnStyle.SECONDARY) { Vcf.open(this, saveVcf(code.isChecked)) }), 10)
    }

    /** 폼 값 수집 + 6자리/등록일 메모 */
    private fun read(inputs: Map<String, EditText>, addCode6: Boolean): JSONObject {
        // Values are taken from the EditTexts, so they include the user's edits rather than the
        // server's originals.
        val o = JSONObject(); for ((k, et) in inputs) o.put(k, et.text.toString().trim())
        // The code is appended only to a non-empty name that does not already end in six digits.
        // For example, "Kim" becomes "Kim" plus code6, while "Kim123456" is left unchanged.
        if (addCode6 && o.optString("name").isNotEmpty() && !Regex("\\d{6}$").containsMatchIn(o.optString("name")))
            o.put("name", "${o.optString("name")}$code6")
        // A memo that already mentions 등록일 is kept as is. Otherwise the date line is appended, and
        // trim removes the leading newline when the memo was empty.
        if (!o.optString("memo").contains("등록일"))
            o.put("memo", "${o.optString("memo")}\n등록일: $today".trim())
        return o
    }

    /** 모든 인물 읽어 VCF 저장 */
    private fun saveVcf(addCode6: Boolean): File {
        // People with neither a name nor a company are left out of the file.
        val list = forms.map { read(it.second, addCode6) }
            .filter { it.optString("name").isNotEmpty() || it.optString("company").isNotEmpty() }
        val f = Vcf.save(this, list)
        Toast.makeText(this, "저장: ${f.name}", Toast.LENGTH_SHORT).show(); return f
    }

    private fun insertContact(c: JSONObject) {
        // Saving is handed to ContactSaver with the JSON built by read.
        ContactSaver.open(this, c)
    }
}
