/*
 * Sends a call recording for analysis and routes the reply, and schedules background analysis per
 * call. run reads the whole file into memory, Base64-encodes it into an analyzeAudio request for
 * Api.call, then shows a no-event notice or stores the reply and asks for confirmation. enqueue
 * schedules AnalyzeCallWorker with the callId and waits for a connected network.
 */
package kr.vallelia.schedulehelper

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** 통화 녹음 분석/대기열 적재. */
object CallAnalyzer {
    /** 녹음 파일을 서버에 보내 분석 → 일정 있으면 대기열+팝업, 없으면 '일정 없음' 안내. */
    fun run(ctx: Context, uri: Uri, name: String, mime: String) {
        // A null stream throws here.
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw RuntimeException("녹음 파일을 열 수 없습니다.")
        // The limit applies to the raw bytes; Base64 adds about a third, so a 20 MB file sends
        // roughly 27 MB of text.
        if (bytes.size > 20 * 1024 * 1024) throw RuntimeException("녹음 파일이 20MB를 넘습니다. [공유]로 보내 주세요.")
        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        val data = JSONObject().put("action", "analyzeAudio")
            .put("fileName", name).put("mimeType", mime).put("base64", b64)
        val reply = Api.call(ctx, data)
        val events = reply.optJSONArray("events") ?: JSONArray()
        if (events.length() == 0) {
            // The popup gets a null id because nothing was stored.
            Notifier.showNoEvent(ctx, reply, name); Popup.show(ctx, null, reply)
        } else {
            // The same random id keys the PendingStore entry, the notification and the popup, so
            // all three refer to one stored reply.
            val id = UUID.randomUUID().toString()
            PendingStore.fromReply(ctx, id, "통화", reply)
            Notifier.showConfirm(ctx, id, true); Popup.show(ctx, id)
        }
    }

    /** 백그라운드 분석 워커 예약(KEEP=이미 진행 중이면 중복 예약 안 함). */
    fun enqueue(ctx: Context, callId: String) {
        val req = OneTimeWorkRequest.Builder(AnalyzeCallWorker::class.java)
            .setInputData(Data.Builder().putString("callId", callId).build())
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // The work name is unique per callId, and KEEP leaves an already pending request with that
        // name unchanged.
        WorkManager.getInstance(ctx)
            .enqueueUniqueWork("analyze-$callId", ExistingWorkPolicy.KEEP, req)
    }
}
