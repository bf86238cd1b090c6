package com.example.panicbutton

import androidx.datastore.preferences.core.Preferences

/**
 * FlowCollector implementation that extracts security log entries from preferences
 */
class SecurityLogCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String>,
    private val appPrefs: AppPrefs
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    /**
     * Runs once per upstream Preferences snapshot, so an unchanged entry is emitted again;
     * downstream gets no deduplication.
     */
    override suspend fun emit(value: Preferences) {
        // Extract security log entry from preferences
        val securityLogEntry = value[appPrefs.securityLogKey]
        
        // Emit an empty string when no log is stored
        downstream.emit(securityLogEntry ?: "")
    }
}
