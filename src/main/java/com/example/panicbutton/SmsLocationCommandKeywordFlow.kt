/*
 * Wraps an upstream Preferences flow as a Flow<String> of keywords, collecting it through a new
 * SmsLocationCommandKeywordCollector.
 */
package com.example.panicbutton

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmsLocationCommandKeywordFlow(
    private val upstream: Flow<Preferences>,
    private val appPrefs: AppPrefs
) : Flow<String> {
    /**
     * Emitting suspends until the downstream collector handles each value, so the upstream waits
     * for it.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SmsLocationCommandKeywordCollector(collector, appPrefs))
    }
}
