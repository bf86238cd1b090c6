package com.example.panicbutton

import androidx.datastore.preferences.core.Preferences

/**
 * Flow that emits security log entries
 * This class provides a flow of security log entries from the application preferences
 */
class SecurityLogFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
    private val appPrefs: AppPrefs
) : kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        // Cold flow: each collect subscribes to upstream anew with its own collector, sharing
        // nothing between collectors.
        upstream.collect(SecurityLogCollector(collector, appPrefs))
    }
}
