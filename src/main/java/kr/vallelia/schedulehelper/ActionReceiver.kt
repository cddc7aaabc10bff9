/*
 * Handles taps on notification action buttons. It reads the "id" extra, routes each known action
 * to the worker, store, queue or popup code, and then cancels that id's notification.
 */
package kr.vallelia.schedulehelper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// 알림 버튼: 등록 / 통화 무시 / 통화 분석 / 무시
class ActionReceiver : BroadcastReceiver() {
    companion object {
        const val CREATE = "kr.vallelia.schedulehelper.CREATE"
        const val IGNORE_CALL = "kr.vallelia.schedulehelper.IGNORE_CALL"
        const val ANALYZE = "kr.vallelia.schedulehelper.ANALYZE"
        const val DISMISS = "kr.vallelia.schedulehelper.DISMISS"
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // Intents without an id are dropped before any notification is cancelled.
        val id = intent.getStringExtra("id") ?: return
        when (intent.action) {
            CREATE -> Workers.enqueueCreate(ctx, id)
            DISMISS -> PendingStore.remove(ctx, id)
            IGNORE_CALL -> CallQueue.remove(ctx, id)
            ANALYZE -> {
                CallAnalyzer.enqueue(ctx, id)
                // 분석 중 팝업 즉시 표시
                Popup.showCall(ctx, id, true)
            }
        }
        // Only create and dismiss also cancel the scheduled auto-create; ignore and analyze do not
        // touch it.
        if (intent.action == CREATE || intent.action == DISMISS) {
            Workers.cancelAutoCreate(ctx, id)
        }
        Notifier.cancel(ctx, id)
    }
}
