/*
 * Reads the SMS location command keyword from each Preferences snapshot and forwards it, one
 * emission per snapshot.
 */
package com.example.panicbutton

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SmsLocationCommandKeywordCollector(
    private val downstream: FlowCollector<String>,
    private val appPrefs: AppPrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset keyword arrives as an empty string rather than null.
        downstream.emit(value[appPrefs.smsLocationCommandKeywordKey] ?: "")
    }
}
