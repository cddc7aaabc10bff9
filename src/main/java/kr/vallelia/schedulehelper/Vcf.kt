/*
 * Turns contact JSON into a vCard 3.0 file under cache/vcf and passes it to other apps through a
 * FileProvider URI. card() builds one VCARD block per contact, and save() joins the blocks into
 * one file named with a timestamp. share() and open() send that file with a read grant.
 */
package kr.vallelia.schedulehelper

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/** 연락처 → vCard(.vcf) 파일 저장·공유·열기. 파일은 캐시의 vcf 폴더 (file_paths 로 공유). */
object Vcf {
    /**
     * Backslashes are escaped first, so the escapes added afterwards are not doubled. For example,
     * "a;b" becomes "a\;b".
     */
    private fun esc(s: String) = s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n")

    private fun card(c: JSONObject): String {
        fun v(k: String) = esc(c.optString(k).trim())
        // FN falls back to the company name when the name is empty.
        val lines = mutableListOf("BEGIN:VCARD", "VERSION:3.0", "N:${v("name")};;;;", "FN:${v("name").ifEmpty { v("company") }}")
        // Fields that are empty after trimming produce no line.
        fun add(prefix: String, k: String) { if (v(k).isNotEmpty()) lines += prefix + v(k) }
        // ORG is written when either the company or the department is present, for example
        // "ORG:;영업" when only the department is set.
        if (v("company").isNotEmpty() || v("department").isNotEmpty()) lines += "ORG:${v("company")};${v("department")}"
        add("TITLE:", "title"); add("TEL;TYPE=CELL:", "mobile"); add("TEL;TYPE=WORK:", "phone")
        add("TEL;TYPE=WORK,FAX:", "fax"); add("EMAIL;TYPE=WORK:", "email"); add("ADR;TYPE=WORK:;;", "address")
        add("URL:", "website"); add("NOTE:", "memo")
        // vCard lines are joined with CRLF, and the block ends with one as well.
        return (lines + "END:VCARD").joinToString("\r\n") + "\r\n"
    }

    fun save(ctx: Context, contacts: List<JSONObject>): File {
        val dir = File(ctx.cacheDir, "vcf").apply { mkdirs() }
        // The file name has one-second resolution, in the form yyMMdd_HHmmss.
        val f = File(dir, "contacts_${SimpleDateFormat("yyMMdd_HHmmss", Locale.KOREA).format(Date())}.vcf")
        f.writeText(contacts.joinToString("") { card(it) })
        return f
    }

    /**
     * The authority has to match a FileProvider declared as the package name plus ".files".
     */
    private fun uri(ctx: Context, file: File) = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)

    fun share(ctx: Context, file: File) {
        val send = Intent(Intent.ACTION_SEND).setType("text/x-vcard")
            .putExtra(Intent.EXTRA_STREAM, uri(ctx, file)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(Intent.createChooser(send, "연락처 파일 보내기"))
    }

    // 주소록 앱이 가져가도록 연다
    fun open(ctx: Context, file: File) {
        // If no app can open vCard files, the start throws, and the error is shown as a toast
        // instead.
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri(ctx, file), "text/x-vcard")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: Exception) {
            Toast.makeText(ctx, "연락처 파일을 열 수 있는 앱이 없습니다.", Toast.LENGTH_LONG).show()
        }
    }
}
