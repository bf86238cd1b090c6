package com.example.panicbutton

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector implementation that extracts security log entries from preferences
 */
class SecurityLogCollector(
    private val downstream: FlowCollector<String>,
    private val appPrefs: AppPrefs
) : FlowCollector<Preferences> {
    /**
     * Runs once per upstream Preferences snapshot, so an unchanged entry is emitted again;
     * downstream gets no deduplication.
     */
    override suspend fun emit(value: Preferences) {
        // Emit an empty string when no log is stored
        downstream.emit(value[appPrefs.securityLogKey] ?: "")
    }
}
