package kr.vallelia.schedulehelper

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.view.WindowManager

/**
 * 시스템 오버레이("다른 앱 위에 표시" 권한)로 팝업 화면을 그립니다.
 *
 * ★ 한 번에 한 장만 — 닫으면 자신을 걷어내고, '다음'으로 넘기면 같은 창 설정으로 화면을 교체합니다.
 */
object Overlay {
    private var current: View? = null

    fun show(ctx: Context, intent: Intent) {
        Handler(Looper.getMainLooper()).post {
            try {
                val app = ctx.applicationContext
                val wrapped = ContextThemeWrapper(app, android.R.style.Theme_DeviceDefault_Light)
                val wm = app.getSystemService(WindowManager::class.java)

                hide(app)   // 이전 팝업이 남아 겹치지 않게

                lateinit var content: PopupContent
                content = PopupContent(wrapped, intent,
                    { hide(app) },                      // 닫기: 자기 자신을 걷어냄
                    { next -> content.intent = next; swap(app, wm, content.view()) }   // 다음: 화면 교체
                )
                val v = content.view() ?: return@post

                val type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                val lp = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, type, flags,
                    android.graphics.PixelFormat.TRANSLUCENT)

                wm.addView(v, lp)
                current = v
                AutoCall.note(app, "팝업 표시함")
            } catch (e: Exception) {
                AutoCall.note(ctx, "팝업 오류: ${e.message}")
                try { ctx.startActivity(intent) } catch (_: Exception) {}
            }
        }
    }

    // 기존 창의 레이아웃 파라미터를 유지한 채 뷰를 교체합니다. 새 뷰가 없으면 닫습니다.
    private fun swap(app: Context, wm: WindowManager, v: View?) {
        val old = current ?: return
        if (v == null) { hide(app); return }
        val lp = old.layoutParams
        try { wm.removeView(old) } catch (_: Exception) {}
        wm.addView(v, lp)
        current = v
    }

    fun hide(ctx: Context) {
        val v = current ?: return
        current = null
        try { ctx.applicationContext.getSystemService(WindowManager::class.java).removeView(v) } catch (_: Exception) {}
    }
}
