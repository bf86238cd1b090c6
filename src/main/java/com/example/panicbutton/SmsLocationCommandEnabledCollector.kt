/*
 * Turns each Preferences snapshot it receives into the stored SMS location command enabled flag
 * and passes it downstream.
 */
package com.example.panicbutton

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SmsLocationCommandEnabledCollector(
    private val downstream: FlowCollector<Boolean>,
    private val appPrefs: AppPrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key counts as disabled, so downstream always gets a non-null Boolean.
        downstream.emit(value[appPrefs.smsLocationCommandEnabledKey] ?: false)
    }
}
