/*
 * Schedules WorkManager jobs keyed by the pending id. There is a network-bound create job and an
 * optional delayed auto-create job, each under its own unique name so it can be deduplicated or
 * cancelled.
 */
package kr.vallelia.schedulehelper

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** 등록·자동 등록 워커 예약. */
object Workers {
    /**
     * A new Constraints object is built on every read. It requires a connected network.
     */
    val network: Constraints
        get() = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    private fun input(id: String) = Data.Builder().putString("id", id).build()

    // 같은 건의 등록이 진행 중이면 다시 넣지 않는다.
    fun enqueueCreate(ctx: Context, id: String) {
        val req = OneTimeWorkRequestBuilder<CreateWorker>().setInputData(input(id)).setConstraints(network).build()
        // KEEP leaves an existing "create-<id>" job alone, so repeated taps queue only one job.
        WorkManager.getInstance(ctx).enqueueUniqueWork("create-$id", ExistingWorkPolicy.KEEP, req)
    }

    // 설정한 분(0 = 끔)이 지나면 AutoCreateWorker 가 등록한다.
    fun scheduleAutoCreate(ctx: Context, id: String) {
        val min = Prefs(ctx).autoRegisterMinutes
        // A setting of zero or less schedules nothing.
        if (min <= 0) return
        val req = OneTimeWorkRequestBuilder<AutoCreateWorker>().setInputData(input(id))
            .setInitialDelay(min.toLong(), TimeUnit.MINUTES).build()
        // REPLACE restarts the delay. With a 5-minute setting, a second call at minute 3 moves
        // registration to minute 8.
        WorkManager.getInstance(ctx).enqueueUniqueWork("auto-$id", ExistingWorkPolicy.REPLACE, req)
    }

    fun cancelAutoCreate(ctx: Context, id: String) {
        WorkManager.getInstance(ctx).cancelUniqueWork("auto-$id")
    }
}
