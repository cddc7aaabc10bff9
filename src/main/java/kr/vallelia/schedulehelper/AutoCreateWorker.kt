package kr.vallelia.schedulehelper

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * 지연 자동 등록 워커.
 *
 * 동작:
 * - pending 가 남아있고 ConfirmActivity 가 그 건을 보여주고 있지 않으면 auto 플래그를 달아 등록을 예약
 * - ConfirmActivity 가 그 건을 보여주는 중이면 자동 등록을 다시 미룬다
 * - 할일이 아닌 일정 중 날짜가 빈 것이 있으면 no-op (success)
 */
class AutoCreateWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // A missing id or an entry already gone ends as success, so no retry is scheduled.
        val id = inputData.getString("id") ?: return Result.success()
        val pending = PendingStore.get(applicationContext, id) ?: return Result.success()

        // ConfirmActivity 가 이 건을 보여주는 중이면 양보하고 다시 예약
        if (ConfirmActivity.visibleId == id) {
            // Cancel before scheduling so only one delayed run exists for this id.
            Workers.cancelAutoCreate(applicationContext, id)
            Workers.scheduleAutoCreate(applicationContext, id)
            return Result.success()
        }

        // 날짜가 빠진 일정(할일 제외)이 있으면 자동 등록하지 않는다
        val events = pending.getJSONArray("events")
        for (i in 0 until events.length()) {
            val e = events.getJSONObject(i)
            // To-do items may have no date. Any other event without a date blocks auto-creation.
            if (e.optString("kind") == "할일") continue
            if (e.optString("date").isEmpty()) return Result.success()
        }

        // auto=true 플래그를 달고 실제 등록 실행
        pending.put("auto", true)
        // The auto flag is saved before enqueueing, so the create step reads it from the store.
        PendingStore.save(applicationContext, id, pending)
        Workers.enqueueCreate(applicationContext, id)
        return Result.success()
    }
}
