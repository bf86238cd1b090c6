/*
 * Supplies the SMS location reply template from each Preferences snapshot, using a built-in
 * default when none is stored.
 */
package com.example.panicbutton

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SmsLocationCommandReplyTemplateCollector(
    private val downstream: FlowCollector<String>,
    private val appPrefs: AppPrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The template is passed on unchanged, the {map} placeholder included; no substitution
        // happens in this class.
        downstream.emit(
            value[appPrefs.smsLocationCommandReplyTemplateKey] ?: "Місцезнаходження: {map}"
        )
    }
}
