/*
 * Checks the business-card and contact flow: pasted text or a camera photo is parsed into a
 * contact form, then saved through the contacts insert intent or shared as a vCard. Each test
 * signs in, opens the contact screen and waits for the parsed form before reading its text. Pasted
 * text goes through the first EditText. In the camera case the test writes the photo into the
 * capture Uri itself, then returns RESULT_OK.
 */
package kr.vallelia.schedulehelper

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Intents.Insert
import android.provider.MediaStore
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** 명함·연락처: 글/사진 → 연락처 폼 → 연락처 저장·VCF 공유. */
class ContactTest : HostTest() {
    /**
     * Signs in first, then passes each pair as a string extra; "mode" to "camera" starts the
     * camera path.
     */
    private fun open(vararg extra: Pair<String, String>): Activity {
        Host.login(app)
        val i = Intent(app, ContactActivity::class.java).apply { extra.forEach { putExtra(it.first, it.second) } }
        return Robolectric.buildActivity(ContactActivity::class.java, i).setup().get()
    }

    private fun form(a: Activity): String {
        // Parsing runs in the background, so the form heading is polled before the screen text is
        // returned.
        Host.waitUntil("연락처 폼") { screen(a).contains("연락처 확인") }
        return screen(a)
    }

    @Test fun pasteText() {
        val a = open()
        assertTrue(screen(a).contains("글 붙여넣기"))
        // The four lines hold the name and title, the company, the mobile number and the email,
        // which the form later shows as separate fields.
        views<EditText>(a)[0].setText("홍길동 대표\n예시상사(주)\n010-1234-5678\nhong@example.com")
        tap(a, "연락처 찾기")
        val s = form(a)
        // The screen text lists each field label on its own line, followed by its value.
        assertTrue(s, s.contains("이름\n홍길동\n회사\n예시상사(주)") && s.contains("휴대폰\n010-1234-5678") && s.contains("이메일\nhong@example.com"))

        tap(a, "📇  연락처에 저장")
        // Name and email travel as Insert extras, and the phone number travels as a single
        // ContentValues row in Insert.DATA.
        val ins = shadowOf(a).nextStartedActivity
        assertEquals(Insert.ACTION, ins.action)
        assertEquals("홍길동", ins.getStringExtra(Insert.NAME))
        assertEquals("hong@example.com", ins.getStringExtra(Insert.EMAIL))
        val row = ins.getParcelableArrayListExtra(Insert.DATA, ContentValues::class.java)!!.single()
        assertEquals("010-1234-5678", row.getAsString(Phone.NUMBER))

        tap(a, "📤  VCF 공유")
        // The started intent carries the actual ACTION_SEND intent in EXTRA_INTENT, so the vCard
        // Uri is read from the inner intent.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val u = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("kr.vallelia.schedulehelper.files", u.authority)
        // The vCard is read back through the installed FileProvider to check its FN and TEL lines.
        val vcf = app.contentResolver.openInputStream(u)!!.reader().readText()
        assertTrue(vcf, vcf.contains("FN:홍길동") && vcf.contains("TEL;TYPE=CELL:010-1234-5678"))
    }

    /**
     * Native graphics mode lets the card image decode to real pixels.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun camera() {
        val a = open("mode" to "camera")
        val cam = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.action)
        val out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("kr.vallelia.schedulehelper.files", out.authority)
        // 카메라 앱 몫: EXTRA_OUTPUT 파일(cacheDir/shots)에 사진을 쓰고 OK 로 돌아온다
        val shot = File(app.cacheDir, "shots/${out.lastPathSegment}")
        shot.writeBytes(javaClass.getResource("/card.png")!!.readBytes())
        // The result data is null because the photo is already in the EXTRA_OUTPUT file.
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null)
        val s = form(a)
        assertTrue(s, s.contains("이름\n홍길동\n회사\n예시상사(주)") && s.contains("휴대폰\n010-1234-5678") && s.contains("이메일\nhong@example.com"))
        assertFalse(shot.exists()) // 분석 뒤 임시 사진은 지운다
    }
}
