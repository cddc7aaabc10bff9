package kr.vallelia.schedulehelper

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** 통화 녹음 자동 분석 — 백그라운드에서 새 녹음 파일을 찾아 처리한다. */
class ScanWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * The lock lives in the companion, so all worker instances in the process share it. A second
     * run waits instead of overlapping.
     */
    companion object {
        // 동시 실행 방지
        private val scanLock = Mutex()
    }

    override suspend fun doWork() = scanLock.withLock { scan() }

    private suspend fun scan() = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        if (!AutoCall.isEnabled(ctx)) return@withContext Result.success()
        if (!AutoCall.hasPermission(ctx)) {
            // 권한이 없으면 새 녹음을 못 읽으므로 사유를 남긴다.
            AutoCall.note(ctx, "녹음 파일 읽기 권한 없음 ('음악 및 오디오')")
            return@withContext Result.success()
        }
        if (!Prefs(ctx).isConfigured) {
            AutoCall.note(ctx, "서버 연결 설정 없음")
            return@withContext Result.success()
        }
        AutoCall.arm(ctx)
        AutoCall.markScan(ctx)
        val pending = AutoCall.newRecordings(ctx)
        for (rec in pending) {
            val s1 = sizeOf(rec)
            // A file still being written changes size between the two reads.
            delay(4000) // 잠시 뒤 크기가 그대로인지 보고 쓰기가 끝났는지 판단
            val s2 = sizeOf(rec)
            // A size of 0 or -1 means empty or unreadable. Stopping here leaves later recordings
            // to the rescheduled scan, until the third such scan skips it.
            if (s2 <= 0 || s1 != s2) {
                if (s2 <= 0 && AutoCall.failCount(ctx, rec) >= 3) { AutoCall.markDone(ctx, rec); continue }
                // 아직 쓰는 중이면 잠시 후 다시 스캔
                AutoCall.scanSoon(ctx, 20)
                return@withContext Result.success()
            }
            // 20 * 1024 * 1024 = 20,971,520 bytes.
            if (s2 > 20L * 1024 * 1024) {
                Notifier.showResult(ctx, "통화 자동 분석 건너뜀",
                    "${rec.name}: 20MB를 넘습니다. 공유로 보내 주세요.", null)
                AutoCall.markDone(ctx, rec); continue
            }
            AutoCall.note(ctx, "통화 녹음 감지: ${CallQueue.whoFromFileName(rec.name)}")
            if (AutoCall.askFirst(ctx)) {
                // 먼저 묻기 — 대기열에 넣고 확인 알림과 팝업을 띄운다.
                val item = CallQueue.add(ctx, rec)
                // Marking the file done before the prompts keeps the next scan from queuing it
                // again.
                AutoCall.markDone(ctx, rec)
                Notifier.showCallAsk(ctx, item)
                Popup.showCall(ctx, item)
                continue
            }
            AutoCall.showProgress(ctx, rec.name, true)
            try {
                CallAnalyzer.run(ctx, rec.uri, rec.name, rec.mime)
                AutoCall.markDone(ctx, rec)
            } catch (e: Exception) {
                val fails = AutoCall.failCount(ctx, rec)
                if (fails >= 3) {
                    Notifier.showResult(ctx, "통화 자동 분석 실패", rec.name + "\n" + e.message +
                        "\n\n통화 기록에서 녹음을 [공유] → 통일로 다시 보낼 수 있습니다.", null)
                    AutoCall.markDone(ctx, rec) // 3회 실패 후 포기
                } else {
                    // The retry delay grows with the failure count: 60, then 120.
                    AutoCall.scanSoon(ctx, fails * 60L) // 잠시 후 재시도 예약
                    return@withContext Result.success()
                }
            } finally {
                // Runs on success, on failure and on the early return, so the progress display
                // never stays on.
                AutoCall.showProgress(ctx, "", false)
            }
        }
        Result.success()
    }

    private fun sizeOf(rec: AutoCall.Rec): Long = try {
        // Returns -1 when the URI cannot be opened.
        applicationContext.contentResolver.openFileDescriptor(rec.uri, "r")?.use { it.statSize } ?: -1L
    } catch (e: Exception) { -1L }
}
