package com.example.panicbutton.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.panicbutton.security.BootAlarmWorker

/**
 * Queues the alarm recovery check after a restart and after the user unlocks the phone.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> BootAlarmWorker.enqueue(context, "boot_completed")
            Intent.ACTION_USER_UNLOCKED, Intent.ACTION_USER_PRESENT -> BootAlarmWorker.enqueue(context, "user_unlocked")
        }
    }
}
