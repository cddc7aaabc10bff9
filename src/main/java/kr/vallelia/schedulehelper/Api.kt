/*
 * Posts a JSON body, with the stored app key added, to the configured server URL and follows
 * redirects by hand. It returns the parsed reply only when the status is 2xx and the "ok" field is
 * true; every other outcome throws.
 */
package kr.vallelia.schedulehelper

import android.content.Context

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

object Api {
    // 1회 호출. 서버 처리가 길 수 있어 읽기 시간을 길게 둠.
    fun call(ctx: Context, body: JSONObject): JSONObject {
        val prefs = Prefs(ctx)
        // When the app is not configured, require throws IllegalArgumentException with this
        // message before any network access.
        require(prefs.isConfigured) { "먼저 통일 앱에서 Google 계정으로 로그인해 주세요." }
        body.put("key", prefs.appKey)

        var url = URL(prefs.serverUrl)
        var conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.instanceFollowRedirects = false   // 리다이렉트는 아래에서 직접 따라감
        conn.connectTimeout = 20000
        conn.readTimeout = 300_000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

        // 3xx 리다이렉트는 최대 5번까지 수동으로 따라간다 (본문 없이 다시 요청)
        var code = conn.responseCode
        var hops = 0
        // Redirected requests keep the connection's default method, GET. A 3xx without Location,
        // or one still left after five hops, falls through to the error throw below.
        while (code in 300..399 && hops < 5) {
            val loc = conn.getHeaderField("Location") ?: break
            conn.disconnect()
            url = URL(loc); conn = url.openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 20000; conn.readTimeout = 300_000
            code = conn.responseCode; hops++
        }

        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // A null error stream yields empty text.
        val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
        conn.disconnect()
        if (code !in 200..299) throw RuntimeException("서버 오류 $code: ${text.take(200)}")

        // 응답이 JSON이 아니면(예: 로그인 HTML) 배포 설정을 안내
        val json = try { JSONObject(text) } catch (e: Exception) {
            throw RuntimeException("서버 응답을 읽을 수 없습니다. 웹 앱 배포 설정(액세스: 모든 사용자)을 확인하세요.")
        }
        if (!json.optBoolean("ok")) throw RuntimeException(json.optString("error", "알 수 없는 오류"))
        return json
    }
}
