/*
 * At process start, registers three notification channels by importance (high, default, low), then
 * arms AutoCall.
 */
package kr.vallelia.schedulehelper

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        // Channels are registered here so they exist before the first notification uses them.
        // Calling this again for an existing id leaves its importance unchanged.
        nm.createNotificationChannel(
            NotificationChannel(Notifier.CHANNEL_CONFIRM, "일정 등록 확인", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "공유한 대화·녹음에서 찾은 일정을 등록할지 묻습니다"
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(Notifier.CHANNEL_RESULT, "등록 결과", NotificationManager.IMPORTANCE_DEFAULT)
        )
        nm.createNotificationChannel(
            NotificationChannel(AutoCall.CHANNEL_PROGRESS, "통화 분석 진행", NotificationManager.IMPORTANCE_LOW)
        )
        AutoCall.arm(this)
    }
}
