package com.example.panicbutton.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.panicbutton.AppPrefs
import com.example.panicbutton.PanicService
import com.example.panicbutton.SafetyCheckScheduler
import com.example.panicbutton.security.BootAlarmWorker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The buttons of the app's notifications: "Я в порядку" of a safety prompt and "Продовжити" of
 * the resume-after-unlock notification.
 */
class SafetyCheckActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val appContext = context.applicationContext
        // The prefs calls are suspend, so the broadcast is kept alive until they finish.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                when (intent.action) {
                    ACTION_CONFIRM -> confirm(appContext, intent.getStringExtra(EXTRA_MODE).orEmpty())
                    ACTION_RESUME_PANIC_AFTER_UNLOCK -> resumeAfterUnlock(appContext)
                }
            } finally {
                pending.finish()
            }
        }
    }

    private suspend fun confirm(context: Context, mode: String) {
        if (mode.isBlank()) return
        val prefs = AppPrefs(context)
        if (mode == "delayed") {
            prefs.clearDelayedAlertState()
            SafetyCheckScheduler.cancelDelayedAlert(context)
        } else {
            scheduleNextWellnessCheck(context, prefs)
        }
        NotificationManagerCompat.from(context).cancel(SafetyCheckScheduler.notificationId(mode))
        prefs.appendSecurityLog(
            """
            [${now()}] Safety check confirmed
            mode=$mode
            """.trimIndent()
        )
    }

    private suspend fun resumeAfterUnlock(context: Context) {
        NotificationManagerCompat.from(context).cancel(BootAlarmWorker.RESUME_NOTIFICATION_ID)
        resumePanic(context)
        AppPrefs(context).appendSecurityLog("[${now()}] Тривогу продовжено після розблокування")
    }

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    companion object {
        const val ACTION_CONFIRM = "com.example.panicbutton.ACTION_SAFETY_CONFIRM"
        const val ACTION_RESUME_PANIC_AFTER_UNLOCK = "com.example.panicbutton.ACTION_RESUME_PANIC_AFTER_UNLOCK"
        const val EXTRA_MODE = "mode"

        // A new token makes any check still queued with the old one do nothing. The interval is
        // parsed as SafetyCheckWorker parses it.
        suspend fun scheduleNextWellnessCheck(context: Context, prefs: AppPrefs) {
            val settings = prefs.settingsFlow.first()
            val interval = settings.wellnessIntervalHours.toLongOrNull()?.coerceAtLeast(1L) ?: 24L
            val nextAt = System.currentTimeMillis() + interval * 60L * 60L * 1000L
            val token = UUID.randomUUID().toString()
            prefs.setWellnessSchedule(nextAt, token)
            SafetyCheckScheduler.scheduleInitial(context, "wellness", nextAt, token)
        }

        // The alarm resumes without a startup SMS: the boot SMS has gone already.
        fun resumePanic(context: Context) {
            val intent = Intent(context, PanicService::class.java).apply {
                action = PanicService.ACTION_START
                putExtra(PanicService.EXTRA_SUPPRESS_STARTUP_SMS, true)
            }
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
