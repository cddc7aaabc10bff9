/*
 * Background work that looks up a queued call by its "callId" input and analyzes the stored
 * recording while a progress notification is shown. On success it removes the queue entry and its
 * notification.
 */
package kr.vallelia.schedulehelper

import android.content.Context
import android.net.Uri

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 통화 분석: 대기열에 든 녹음을 분석한다
class AnalyzeCallWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext
        val id = inputData.getString("callId") ?: return@withContext Result.success()
        // A missing entry ends with success, so the work is not retried.
        val q = CallQueue.get(app, id) ?: return@withContext Result.success() // 이미 처리됨

        val who = q.optString("who")
        AutoCall.showProgress(app, who, true) // 알림바 진행 표시
        return@withContext try {
            CallAnalyzer.run(app, Uri.parse(q.getString("uri")),
                q.optString("name"), q.optString("mime", "audio/mp4"))
            CallQueue.remove(app, id)
            Notifier.cancel(app, id)
            Result.success()
        } catch (e: Exception) {
            // Non-security failures retry while runAttemptCount is 0 or 1. On the third run (count
            // 2) the error popup is shown and the work ends as success.
            if (runAttemptCount < 2 && e !is SecurityException) Result.retry()
            else {
                Popup.showCall(app, id, error = e.message ?: "분석 실패") // 폰에 결과 표시
                Result.success()
            }
        } finally {
            AutoCall.showProgress(app, "", false) // 진행 표시 제거
        }
    }
}
