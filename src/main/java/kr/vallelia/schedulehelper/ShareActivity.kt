/*
 * Receives text, photos or a recording shared from another app and sends it to a cloud analysis
 * call. onCreate reads the intent and routes it. Image streams, at most six of them, go to a
 * choice screen. An audio stream is uploaded as it is. Any other stream is read as UTF-8 text and
 * shown in an editable form, along with a contact name guessed from the file name or the text
 * header. Each upload runs on a worker thread and ends in finishWith, which either stores the
 * reply and opens ConfirmActivity or offers manual entry. addStatus must run before showStatus,
 * because it creates the views that showStatus changes.
 */
package kr.vallelia.schedulehelper

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 다른 앱에서 글/사진/녹음을 공유받는 진입점.
 * 사진은 캡처 일정(analyzeImage), 녹음은 분석(analyzeAudio), 글은 연락처 선택→분석(analyze).
 */
class ShareActivity : Activity() {
    /**
     * These are set only by addStatus, and each screen calls it once before any showStatus.
     * Touching them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var spinner: ProgressBar
    private lateinit var statusText: TextView
    private lateinit var statusBox: LinearLayout

    /**
     * Set in onCreate only when the shared stream is judged to be audio; runAudio dereferences it
     * with !!.
     */
    private var audioUri: Uri? = null
    private var audioName: String = ""
    /**
     * Used when neither the resolver nor the intent reports a type.
     */
    private var audioMime: String = "audio/mp4"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = Prefs(this)

        // EXTRA_TEXT is the starting content; it is replaced by the stream's contents when a
        // non-audio, non-image file is shared.
        var sharedText = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        // API 33 and up use the typed lookup; older versions fall back to the deprecated untyped
        // one.
        val streamUri: Uri? = if (Build.VERSION.SDK_INT >= 33)
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_STREAM)

        // ── 사진 공유(단일/다중) → 처리 방법 선택
        val images = ArrayList<Uri>()
        // For ACTION_SEND_MULTIPLE every stream is taken as an image without a type check; a
        // single stream is checked first.
        if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            val list = if (Build.VERSION.SDK_INT >= 33)
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            else @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            list?.let { images.addAll(it) }
        } else if (streamUri != null) {
            // The resolver's type wins, the intent type is the fallback, and an empty string
            // results if both are missing.
            val t = contentResolver.getType(streamUri) ?: intent.type.orEmpty()
            if (t.startsWith("image/")) images.add(streamUri)
        }
        if (images.isNotEmpty()) {
            // Only the first six are kept; for example, ten shared photos become six.
            chooseForImages(images.take(6))
            return
        }

        // ── 녹음 파일 공유 → 분석 플로우 (그 밖의 파일은 글로 읽음)
        var chatName = ""
        if (streamUri != null) {
            val dn = displayName(streamUri)
            val mime = contentResolver.getType(streamUri) ?: intent.type.orEmpty()
            // A stream counts as audio by MIME type, or failing that by the display name's
            // extension, ignoring case, so "call.M4A" matches.
            val isAudio = mime.startsWith("audio/") ||
                Regex("\\.(m4a|mp3|wav|aac|ogg|flac|webm|amr|3gp)$", RegexOption.IGNORE_CASE).containsMatchIn(dn)
            if (isAudio) {
                audioUri = streamUri
                audioName = dn
                audioMime = if (mime.isNotEmpty()) mime else "audio/mp4"
            } else {
                // A null stream or any read error leaves the text empty instead of aborting.
                sharedText = try {
                    contentResolver.openInputStream(streamUri)
                        ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                } catch (e: Exception) { null } ?: ""
                // The lazy group takes the shortest part between the chat-export prefix and the
                // first underscore followed by four digits and a dash. For example, a prefix
                // followed by "ABC_" and then "1234-" gives "ABC".
                chatName = Regex("KakaoTalk_Chat_(.+?)_\\d{4}-").find(dn)?.groupValues?.get(1) ?: ""
            }
        }
        // If the file name gave nothing, the name comes from the leading chat header in the text,
        // then from EXTRA_SUBJECT if it is 30 characters or fewer, else it stays blank.
        if (chatName.isEmpty()) {
            chatName = Regex("^(.+?) 님과 카카오톡 대화").find(sharedText.trimStart())?.groupValues?.get(1)
                ?: intent.getStringExtra(Intent.EXTRA_SUBJECT)?.takeIf { it.length <= 30 } ?: ""
        }

        // Audio skips the form: its card and status are built and the upload starts at once.
        if (audioUri != null) {
            addStatus(card(page("통화 분석", "녹음을 텍스트로 바꾼 뒤 일정을 찾습니다", true), audioName,
                "본인 구글 드라이브에 저장하고 본인 구글 클라우드에서 처리합니다. 1~2분 걸릴 수 있습니다."))
            runAudio()
            return
        }

        // ── 글 공유 → 연락처 선택 → 분석 확인
        val root = page("일정 넣기", "대화에서 약속을 찾아 캘린더에 넣어 드립니다", true)
        val card = card(root)
        val nameLabel = fieldLabel("상대방 / 거래처 이름")
        nameLabel.setPadding(dp(2), 0, 0, dp(6))
        card.addView(nameLabel)

        // Suggestions from prefs.recentNames appear after one typed character.
        val nameInput = AutoCompleteTextView(this).apply {
            setText(chatName); hint = "예: 한빛상사 (저장명 그대로 써도 됩니다)"
            threshold = 1
            textSize = 15.5f
            setTextColor(Ui.TEXT)
            isSingleLine = true
            background = rounded(Ui.FIELD, 12, Ui.LINE)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            setAdapter(ArrayAdapter(this@ShareActivity, android.R.layout.simple_dropdown_item_1line,
                prefs.recentNames))
        }
        card.addFull(nameInput)

        card.addView(fieldLabel("대화 내용"))
        val contentInput = field(sharedText, "문자·카카오톡 대화를 붙여넣으세요", true)
        contentInput.minLines = 6
        card.addFull(contentInput)

        // The status box sits under the form but stays hidden until the first showStatus.
        addStatus(card)
        statusBox.visibility = View.GONE

        // A lateinit local lets the button's own click handler disable and re-enable it.
        lateinit var goBtn: TextView
        goBtn = btn("일정 넣기") {
            val content = contentInput.text.toString().trim()
            if (content.isEmpty()) { Toast.makeText(this, "대화 내용이 없습니다", Toast.LENGTH_SHORT).show(); return@btn }
            val contact = nameInput.text.toString().trim()
            prefs.rememberName(contact)
            // The button is disabled during the request so it cannot be sent twice. It is
            // re-enabled only on failure, since success closes the activity.
            goBtn.isEnabled = false; goBtn.alpha = .5f
            showStatus("분석 중… (본인 구글 클라우드에서 처리)", true)
            // Only ACTION_SEND gets the share label; any other action gets the paste label.
            val src = if (intent.action == Intent.ACTION_SEND) "공유" else "붙여넣기"
            Thread {
                try {
                    // Api.call runs on this worker thread; finishWith does its own switch to the
                    // UI thread.
                    val reply = Api.call(this, JSONObject().put("action", "analyze").put("source", src)
                        .put("contact", contact).put("rawText", content).put("time", System.currentTimeMillis()))
                    finishWith(reply, src)
                } catch (e: Exception) {
                    runOnUiThread { showStatus("실패: ${e.message}", false, true); goBtn.isEnabled = true; goBtn.alpha = 1f }
                }
            }.start()
        }
        // Passes the trimmed text to ContactActivity and closes this screen; an empty text only
        // shows a toast.
        val contactBtn = btn("👤 연락처", BtnStyle.SECONDARY) {
            val content = contentInput.text.toString().trim()
            if (content.isEmpty()) { Toast.makeText(this, "글이 없습니다", Toast.LENGTH_SHORT).show(); return@btn }
            startActivity(Intent(this, ContactActivity::class.java).putExtra("text", content)); finish()
        }
        bottomBar(root, contactBtn, goBtn)
    }

    /** 받은 사진들을 '일정 찾기' / '연락처 만들기' 중 고르게 함 */
    private fun chooseForImages(images: List<Uri>) {
        val root = page("무엇을 할까요?", "사진 ${images.size}장을 받았습니다", true)
        val card = card(root)
        // This choice stays in this activity and replaces the screen through imageFlow.
        card.addFull(btn("📅  일정 찾기 (대화·메모 캡처)") { imageFlow(images) })
        card.addFull(btn("👤  연락처 만들기 (명함·연락처 캡처)", BtnStyle.SECONDARY) {
            // 모든 이미지를 ClipData에 담아 읽기 권한과 함께 전달
            val cd = ClipData.newRawUri("images", images[0])
            images.drop(1).forEach { cd.addItem(ClipData.Item(it)) }
            val target = Intent(this, ContactActivity::class.java)
                .putStringArrayListExtra("images", ArrayList(images.map { it.toString() }))
            target.clipData = cd
            startActivity(target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            finish()
        }, 10)
    }

    /** 캡처 일정: 대화/메모 캡처를 클라우드에서 읽어 일정 추출 → 확인 */
    private fun imageFlow(images: List<Uri>) {
        val root = page("캡처로 일정 넣기", "사진 속 대화·메모에서 날짜와 시간을 찾습니다", true)
        val card = card(root)
        val strip = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Thumbnails are decoded at up to 360 px; a failed decode leaves an empty frame without
        // stopping the flow.
        images.forEach { uri -> strip.addView(ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = rounded(Ui.FIELD, 10, Ui.LINE); clipToOutline = true
            try { setImageBitmap(loadScaled(uri, 360)) } catch (e: Exception) {}
        }, LinearLayout.LayoutParams(dp(84), dp(150)).also { it.rightMargin = dp(8) }) }
        card.addView(HorizontalScrollView(this).apply { addView(strip) })
        card.addView(text("사진 ${images.size}장 · 본인 구글 클라우드에서 처리하며 사진은 저장하지 않습니다.", 13f, Ui.SUB, false, 10))
        addStatus(card)
        showStatus("사진 읽는 중… (10~30초)", true)
        Thread {
            try {
                val arr = JSONArray()
                for (u in images) {
                    // Each photo is decoded at up to 2400 px on its longer side and re-encoded as
                    // JPEG at quality 85. One unreadable photo fails the whole batch.
                    val bmp = loadScaled(u, 2400) ?: throw RuntimeException("사진을 열 수 없습니다.")
                    val bos = ByteArrayOutputStream()
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, bos)
                    arr.put(JSONObject().put("mimeType", "image/jpeg")
                        .put("base64", Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)))
                }
                val reply = Api.call(this, JSONObject().put("action", "analyzeImage").put("images", arr))
                finishWith(reply, "캡처")
            } catch (e: Exception) { runOnUiThread { showStatus("실패: ${e.message}", false, true) } }
        }.start()
    }

    private fun loadScaled(uri: Uri, maxSide: Int): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        // The first pass read only the bounds. The sample doubles while one more halving would
        // still leave the longer side at or above maxSide. With 6000 px and maxSide 2400:
        // 6000/2=3000 gives sample 2, then 6000/4=1500 stops.
        var sample = 1
        while ((maxOf(opts.outWidth, opts.outHeight) / (sample * 2)) >= maxSide) sample *= 2
        val decoded = contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        // Power-of-two sampling only gets near the target. This step scales so the longer side
        // equals maxSide and keeps the aspect ratio; the 3000 px example is scaled by 0.8.
        val side = maxOf(decoded.width, decoded.height)
        if (side <= maxSide) return decoded
        val scale = maxSide.toFloat() / side
        return Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt(),
            (decoded.height * scale).toInt(), true)
    }

    // ───── 상태 표시(결과 대기) ─────
    private fun addStatus(parent: LinearLayout) {
        // Each call replaces the fields, so the last status box built is the one showStatus
        // updates.
        spinner = ProgressBar(this).apply { isIndeterminate = true }
        statusText = text("", 14f, Ui.SUB)
        statusBox = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = rounded(Ui.FIELD, 12); setPadding(dp(12), dp(10), dp(12), dp(10))
            addView(spinner, LinearLayout.LayoutParams(dp(24), dp(24)).apply { rightMargin = dp(10) })
            addView(statusText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        parent.addFull(statusBox, 14)
    }

    private fun showStatus(msg: String, busy: Boolean, error: Boolean = false) {
        statusBox.visibility = View.VISIBLE
        // The spinner shows only while busy; an error switches the text to the danger colour.
        spinner.visibility = if (busy) View.VISIBLE else View.GONE
        statusText.text = msg
        statusText.setTextColor(if (error) Ui.DANGER else Ui.SUB)
    }

    private fun runAudio() {
        showStatus("녹음 올리는 중…", true)
        Thread {
            try {
                // The whole file is read into memory, then checked against 20*1024*1024 =
                // 20,971,520 bytes.
                val bytes = contentResolver.openInputStream(audioUri!!)?.use { it.readBytes() }
                    ?: throw RuntimeException("녹음 파일을 열 수 없습니다.")
                if (bytes.size > 20 * 1024 * 1024) throw RuntimeException("녹음 파일이 20MB를 넘습니다.")
                // Views are touched from this worker only through runOnUiThread.
                runOnUiThread { showStatus("텍스트 변환·일정 분석 중… (1~2분)", true) }
                val reply = Api.call(this, JSONObject().put("action", "analyzeAudio")
                    .put("fileName", audioName).put("mimeType", audioMime)
                    .put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP)))
                finishWith(reply, "통화")
            } catch (e: Exception) { runOnUiThread { showStatus("실패: ${e.message}", false, true) } }
        }.start()
    }

    private fun finishWith(reply: JSONObject, source: String) {
        // Called from worker threads, so all view work is wrapped in runOnUiThread. A missing
        // events array counts as empty.
        val events = reply.optJSONArray("events") ?: JSONArray()
        if (events.length() == 0) {
            // 약속된 날짜/시간이 없어도 사용자가 직접 등록할 수 있게 한다
            runOnUiThread {
                showStatus("약속된 날짜·시간은 없었습니다.\n\n요약: ${reply.optString("summary")}", false)
                // The buttons are added to the status box's parent, so they appear below the
                // status in the same card.
                val box = statusBox.parent as LinearLayout
                box.addFull(btn("날짜·시간 정해서 일정 넣기") {
                    // The manual path stores the reply under a fresh UUID and opens
                    // ConfirmActivity with that id.
                    val id = UUID.randomUUID().toString()
                    PendingStore.fromReplyManual(this@ShareActivity, id, source, reply)
                    startActivity(Intent(this@ShareActivity, ConfirmActivity::class.java).putExtra("id", id))
                    finish()
                }, 12)
                box.addFull(btn("닫기", BtnStyle.TEXT) { finish() }, 4)
            }
            return
        }
        val id = UUID.randomUUID().toString()
        // The stored reply, the notification and ConfirmActivity all share this id. The first two
        // happen on the worker thread, before the screen switch.
        PendingStore.fromReply(this, id, source, reply)
        Notifier.showConfirm(this, id)
        runOnUiThread {
            startActivity(Intent(this, ConfirmActivity::class.java).putExtra("id", id))
            finish()
        }
    }

    private fun displayName(uri: Uri): String {
        try {
            // Any query error or missing row falls back to the URI's last path segment, then to a
            // fixed default name.
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0)?.let { name -> return name }
            }
        } catch (e: Exception) {
        }
        return uri.lastPathSegment ?: "통화녹음.m4a"
    }
}
