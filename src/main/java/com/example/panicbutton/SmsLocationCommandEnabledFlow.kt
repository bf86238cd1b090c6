/*
 * Exposes the enabled flag as a Flow<Boolean>: each collect call collects the upstream Preferences
 * flow through a new collector.
 */
package com.example.panicbutton

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmsLocationCommandEnabledFlow(
    private val upstream: Flow<Preferences>,
    private val appPrefs: AppPrefs
) : Flow<Boolean> {
    /**
     * Emits one value per upstream snapshot, repeats included, since nothing here filters
     * duplicates.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SmsLocationCommandEnabledCollector(collector, appPrefs))
    }
}
