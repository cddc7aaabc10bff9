package kr.vallelia.schedulehelper

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

// 미디어(오디오)가 바뀌면 스캔을 요청하고, 한 번만 도는 감지를 다시 걸어둔다.
class WatchWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        AutoCall.scanSoon(applicationContext)
        AutoCall.arm(applicationContext)
        return Result.success()
    }
}
