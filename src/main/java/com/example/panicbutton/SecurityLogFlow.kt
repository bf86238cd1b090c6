package com.example.panicbutton

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that emits security log entries
 * This class provides a flow of security log entries from the application preferences
 */
class SecurityLogFlow(
    private val upstream: Flow<Preferences>,
    private val appPrefs: AppPrefs
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Cold flow: each collect subscribes to upstream anew with its own collector, sharing
        // nothing between collectors.
        upstream.collect(SecurityLogCollector(collector, appPrefs))
    }
}
