package com.example.panicbutton

import android.app.Application
import androidx.work.Configuration

/**
 * WorkManager is initialized on demand from this configuration, so the workers run even where
 * the androidx.startup provider is not started.
 */
class PanicApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
