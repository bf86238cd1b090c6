package com.example.panicbutton

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.work.Configuration
import com.example.panicbutton.receiver.BootReceiver

/**
 * WorkManager is initialized on demand from this configuration, so the workers run even where
 * the androidx.startup provider is not started.
 */
class PanicApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // From Android 8 on, USER_PRESENT reaches only receivers registered at run time, so the
        // boot receiver is registered for it here too, for as long as the process lives.
        ContextCompat.registerReceiver(
            this, BootReceiver(), IntentFilter(Intent.ACTION_USER_PRESENT), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }
}
