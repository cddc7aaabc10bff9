/*
 * Decides how a popup reaches PopupActivity: through the overlay, or through a full-screen
 * notification intent. show and showCall do nothing unless the stored "enabled" flag is on.
 * PopupActivity hands its intent to PopupContent and redraws in place when the content supplies a
 * next intent. It finishes once there is nothing to show.
 */
package kr.vallelia.schedulehelper

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.json.JSONObject

/** 자동 팝업 (설정이 켜져 있을 때만). 오버레이로 띄우고, 안 되면 PopupActivity 로. */
object Popup {
    private fun sp(ctx: Context) = ctx.getSharedPreferences("popup", Context.MODE_PRIVATE)

    fun isEnabled(ctx: Context) = sp(ctx).getBoolean("enabled", false)
    fun setEnabled(ctx: Context, on: Boolean) { sp(ctx).edit().putBoolean("enabled", on).apply() }

    /**
     * "noEvent" is passed as a JSON string. FLAG_ACTIVITY_NEW_TASK is needed because the callers
     * hold a plain Context, not an Activity.
     */
    private fun intent(ctx: Context, id: String?, noEvent: JSONObject?) =
        Intent(ctx, PopupActivity::class.java).putExtra("id", id).putExtra("noEvent", noEvent?.toString())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Call popups carry "callId", the "analyzing" state and an optional error message instead of a
     * pending id.
     */
    fun callIntent(ctx: Context, callId: String, analyzing: Boolean = false, error: String? = null): Intent =
        Intent(ctx, PopupActivity::class.java).putExtra("callId", callId)
            .putExtra("analyzing", analyzing).putExtra("error", error).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun show(ctx: Context, id: String?, noEvent: JSONObject? = null) {
        if (isEnabled(ctx)) Overlay.show(ctx, intent(ctx, id, noEvent))
    }

    fun showCall(ctx: Context, callId: String, analyzing: Boolean = false, error: String? = null) {
        if (isEnabled(ctx)) Overlay.show(ctx, callIntent(ctx, callId, analyzing, error))
    }

    // 알림의 전체 화면 인텐트
    fun fullScreen(ctx: Context, id: String?, noEvent: JSONObject?): PendingIntent =
        PendingIntent.getActivity(ctx, (id ?: "").hashCode(), intent(ctx, id, noEvent),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}

/** 오버레이를 못 띄울 때·전체 화면 알림으로 여는 팝업 창. 보여줄 것이 없으면 닫는다. */
class PopupActivity : Activity() {
    private lateinit var content: PopupContent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The second callback swaps in the next intent and redraws the same window without
        // starting a new activity.
        content = PopupContent(this, intent, { finish() }, { next -> content.intent = next; show() })
        show()
    }

    /**
     * A null view means there is nothing to show, so the activity closes.
     */
    private fun show() { content.view()?.let { setContentView(it) } ?: finish() }
}
