/*
 * Tracks whether a newer build exists. check fetches a remote version JSON at most every six hours
 * on a background thread and caches it in the "update" preferences. available compares its
 * versionCode with the installed one, and open launches a view of the download URL.
 */
package kr.vallelia.schedulehelper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

object AppUpdate {
    const val PAGE = "https://app.example/download"
    private const val LATEST = "https://app.example/app-version.json"
    private const val FILE = "update"

    fun current(ctx: Context): Long {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    }

    fun currentName(ctx: Context): String {
        return ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    }

    private fun sp(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // 이미 알고 있는 새 버전(있으면)
    fun available(ctx: Context): JSONObject? {
        val raw = sp(ctx).getString("latest", null) ?: return null
        return try {
            val j = JSONObject(raw)
            // A cached versionCode that is equal, lower, missing (read as 0) or unparseable gives
            // null.
            if (j.optLong("versionCode") > current(ctx)) j else null
        } catch (e: Exception) { null }
    }

    // 백그라운드에서 최신 버전을 조용히 확인 — 완료 시 onNew(새 버전 또는 null)
    fun check(ctx: Context, force: Boolean = false, onNew: (JSONObject?) -> Unit = {}) {
        val sp = sp(ctx)
        val last = sp.getLong("checkedAt", 0L)
        // The limit is 6 × 3,600,000 ms = 21,600,000 ms. A call two hours after the last check
        // returns at once unless force is set, and onNew is then never called.
        if (!force && System.currentTimeMillis() - last < 6 * 3600_000L) return
        Thread {
            val json = try {
                val conn = (URL(LATEST).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 8000; useCaches = false
                }
                conn.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) { onNew(null); return@Thread }
            try {
                sp(ctx).edit().putString("latest", json).putLong("checkedAt", System.currentTimeMillis()).apply()
                onNew(available(ctx))
            } catch (e: Exception) { onNew(null) }
        }.start()
    }

    // 새 버전 APK를 받을 웹 주소를 연다
    fun open(ctx: Context, info: JSONObject?) {
        // A blank or missing url falls back to the fixed APK address.
        val url = info?.optString("url").takeIf { !it.isNullOrEmpty() } ?: "https://app.example/apk/tongil.apk"
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
