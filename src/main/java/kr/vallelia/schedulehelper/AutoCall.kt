/*
 * Finds new call recordings in the device's MediaStore audio and keeps its state in the private
 * "autocall" preferences. Enabling stores a "lastSeen" mark in seconds and arms two WorkManager
 * jobs: a one-shot WatchWorker triggered by audio content changes, and a 15-minute periodic
 * ScanWorker. scanSoon adds an on-demand one-shot ScanWorker. newRecordings returns call-like
 * audio added after the mark, oldest first, and markDone moves the mark past each processed
 * record. A six-line status log and a progress notification are also kept here.
 */
package kr.vallelia.schedulehelper

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 통화 녹음 자동 처리. 미디어 변화 대기열 + 주기 백업 스캔으로 새 통화 녹음을 찾는다.
 * 감지 기준은 date_added(파일 생성).
 */
object AutoCall {

    /**
     * Unique work names let arm replace or keep the same jobs instead of stacking duplicates.
     */
    private const val WATCH = "call-watch"      // 미디어 변화 대기열 감지
    private const val PERIODIC = "call-periodic" // 주기 백업 스캔

    /** 오디오 읽기 권한 (API 33+ 는 세분화된 권한). */
    val permission: String
        get() = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO
        else Manifest.permission.READ_EXTERNAL_STORAGE

    fun hasPermission(ctx: Context) = ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("autocall", Context.MODE_PRIVATE)

    fun isEnabled(ctx: Context) = prefs(ctx).getBoolean("enabled", false)

    /** 상태 로그 — 최신 항목을 앞에 두고 최근 6개만 남긴다. */
    fun note(ctx: Context, msg: String) {
        val stamp = SimpleDateFormat("M/d HH:mm", Locale.KOREAN).format(Date())
        // The new line goes first and take(6) drops the oldest, so with six lines already stored,
        // the sixth old line is discarded.
        val lines = (listOf("$stamp  $msg") + log(ctx)).take(6)
        prefs(ctx).edit().putString("log", lines.joinToString("\n")).apply()
    }

    /**
     * A missing or empty log splits into one blank string, which the filter removes, giving an
     * empty list.
     */
    fun log(ctx: Context): List<String> =
        (prefs(ctx).getString("log", "") ?: "").split('\n').filter { it.isNotBlank() }

    /** 마지막 백업 스캔 시각. */
    fun lastScan(ctx: Context) = prefs(ctx).getLong("lastScan", 0L)

    fun markScan(ctx: Context) =
        prefs(ctx).edit().putLong("lastScan", System.currentTimeMillis()).apply()

    /** askFirst 설정 (기본값 켬). */
    fun askFirst(ctx: Context) = prefs(ctx).getBoolean("askFirst", true)

    fun setAskFirst(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("askFirst", on).apply()

    fun setEnabled(ctx: Context, on: Boolean) {
        val p = prefs(ctx).edit().putBoolean("enabled", on)
        // The mark is in seconds to match MediaStore DATE_ADDED, and setting it at enable time
        // keeps recordings already on the device from being reported.
        if (on) p.putLong("lastSeen", System.currentTimeMillis() / 1000)
        p.apply()
        if (on) arm(ctx) else {
            WorkManager.getInstance(ctx).cancelUniqueWork(WATCH)
            WorkManager.getInstance(ctx).cancelUniqueWork(PERIODIC)
        }
    }

    /** 감지를 (다시) 걸어둔다. 켜져 있을 때만. */
    fun arm(ctx: Context) {
        // Returning early means a disabled state never registers the jobs again.
        if (!isEnabled(ctx)) return
        val wm = WorkManager.getInstance(ctx)
        // 1) 미디어 변화 대기열 — 즉시성
        val watch = OneTimeWorkRequestBuilder<WatchWorker>()
            .setConstraints(
                Constraints.Builder()
                    .addContentUriTrigger(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true)
                    .setTriggerContentUpdateDelay(5, TimeUnit.SECONDS)
                    .setTriggerContentMaxDelay(30, TimeUnit.SECONDS)
                    .build()
            ).build()
        // A content-URI trigger runs the request only once, so REPLACE swaps in a fresh watch on
        // every arm call. It fires 5 seconds after changes settle and at most 30 seconds after the
        // first change.
        wm.enqueueUniqueWork(WATCH, ExistingWorkPolicy.REPLACE, watch)
        // 2) 주기 백업 스캔 (15분)
        val periodic = PeriodicWorkRequestBuilder<ScanWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Workers.network).build()
        // KEEP leaves an existing periodic schedule intact, so repeated arm calls do not restart
        // its 15-minute cycle.
        wm.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, periodic)
    }

    /** delaySec 초 뒤 백업 스캔을 한 번 예약한다. */
    fun scanSoon(ctx: Context, delaySec: Long = 0) {
        val req = OneTimeWorkRequestBuilder<ScanWorker>()
            .setConstraints(Workers.network)
            .setInitialDelay(delaySec, TimeUnit.SECONDS).build()
        // APPEND_OR_REPLACE chains this scan after pending "call-scan" work, or starts a new chain
        // if the previous one failed or was cancelled.
        WorkManager.getInstance(ctx).enqueueUniqueWork("call-scan", ExistingWorkPolicy.APPEND_OR_REPLACE, req)
    }

    data class Rec(val id: Long, val uri: Uri, val name: String, val mime: String, val added: Long, val size: Long)

    /** 마크된 시각 이후에 추가된 통화 녹음을 시간순으로. */
    fun newRecordings(ctx: Context): List<Rec> {
        /**
         * With no stored mark the default is now, so nothing already on the device is returned.
         */
        val mark = prefs(ctx).getLong("lastSeen", System.currentTimeMillis() / 1000)
        // date_added = 파일이 기기에 생긴 시각.
        val cols = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.SIZE,
            if (Build.VERSION.SDK_INT >= 29) MediaStore.Audio.Media.RELATIVE_PATH
            else MediaStore.Audio.Media.DATA,
        )
        val out = mutableListOf<Rec>()
        /**
         * The strict > skips rows whose date_added equals the mark, and those rows include other
         * files added in the same second as the last processed record.
         */
        ctx.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols,
            "${MediaStore.Audio.Media.DATE_ADDED} > ?", arrayOf(mark.toString()),
            "${MediaStore.Audio.Media.DATE_ADDED} ASC"
        )?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                val name = c.getString(1) ?: continue
                // Column 5 is RELATIVE_PATH on API 29+ and DATA below, and a null becomes an empty
                // path, so only the name check can match.
                val path = c.getString(5) ?: ""
                if (!isCallRecording(path, name)) continue // 일반 녹음기 녹음은 건드리지 않음
                val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                // A missing MIME type falls back to "audio/mp4".
                out += Rec(id, uri, name, c.getString(2) ?: "audio/mp4", c.getLong(3), c.getLong(4))
            }
        }
        return out
    }

    /** 처리한 녹음까지 마크를 전진시키고(재감지 방지) 실패 횟수를 지운다. */
    fun markDone(ctx: Context, rec: Rec) =
        prefs(ctx).edit().putLong("lastSeen", rec.added)
            .remove("fail_${rec.id}").apply()

    /** 한 녹음의 실패 횟수를 1 늘려 돌려준다. */
    fun failCount(ctx: Context, rec: Rec): Int {
        // The count is keyed by MediaStore id and returns the incremented value, so the first
        // failure yields 1.
        val n = prefs(ctx).getInt("fail_${rec.id}", 0) + 1
        prefs(ctx).edit().putInt("fail_${rec.id}", n).apply()
        return n
    }

    /** 통화 녹음을 가리키는 경로/파일명. */
    private fun isCallRecording(path: String, name: String): Boolean {
        val p = path.lowercase(Locale.ROOT)
        // For example, "Recordings/Call/" lowercases to "recordings/call/" and matches "call/".
        // The name test uses the original, unlowered name.
        return "call/" in p || "/call" in p || "통화" in p || name.startsWith("통화")
    }

    /** 처리 중 진행 알림을 띄우거나 지운다. */
    fun showProgress(ctx: Context, name: String, on: Boolean) {
        val mgr = NotificationManagerCompat.from(ctx)
        // The id is fixed from the channel string's hash, so only one progress notification exists
        // and on=false cancels it.
        val id = CHANNEL_PROGRESS.hashCode()
        if (!on) { mgr.cancel(id); return }
        // Below API 33 there is no runtime notification permission, so posting goes ahead. From
        // API 33 it returns silently when the permission is not granted.
        val can = Build.VERSION.SDK_INT < 33 ||
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (!can) return
        // setProgress(0, 0, true) shows an indeterminate bar, and setOngoing keeps the
        // notification from being swiped away.
        mgr.notify(id, NotificationCompat.Builder(ctx, CHANNEL_PROGRESS)
            .setSmallIcon(R.drawable.ic_stat_callcal)
            .setContentTitle("통화 분석 중…").setContentText(name)
            .setOngoing(true).setProgress(0, 0, true).build())
    }

    const val CHANNEL_PROGRESS = "progress"
}
