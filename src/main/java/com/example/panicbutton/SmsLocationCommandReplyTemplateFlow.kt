/*
 * Presents the reply template as a Flow<String> built on an upstream Preferences flow and the
 * AppPrefs key.
 */
package com.example.panicbutton

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmsLocationCommandReplyTemplateFlow(
    private val upstream: Flow<Preferences>,
    private val appPrefs: AppPrefs
) : Flow<String> {
    /**
     * Each collect call gets its own collector around its own downstream, and upstream errors or
     * cancellation reach the caller.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SmsLocationCommandReplyTemplateCollector(collector, appPrefs))
    }
}
