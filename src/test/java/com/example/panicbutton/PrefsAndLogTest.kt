/*
 * Tests AppPrefs against the app's DataStore and the file-backed security log, all through
 * TestHost's application and prefs. `component` reads PanicSettings values by position through the
 * data class's componentN getters, so the tests cover every field without naming any. One test
 * saves a value for every field and reads it back, while keys outside PanicSettings must survive.
 * Others check empty defaults, log migration and trimming, and the preference flows.
 */
package com.example.panicbutton

import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PrefsAndLogTest {
    private val host = TestHost()
    private val prefs = host.prefs

    /**
     * Index is zero-based: index 0 calls component1.
     */
    private fun component(settings: PanicSettings, index: Int): Any? =
        PanicSettings::class.java.getMethod("component${index + 1}").invoke(settings)

    @Test
    fun savedSettingsReadBackAndOtherKeysStay() = runBlocking {
        // Every field gets its own value, so two keys written or read in swapped places show up.
        val defaults = PanicSettings()
        // Kotlin adds a synthetic constructor for default arguments that ends in a
        // DefaultConstructorMarker parameter; skipping it leaves the constructor with one
        // parameter per property.
        val constructor = PanicSettings::class.java.constructors.first { c -> c.parameterTypes.none { it.name.contains("DefaultConstructorMarker") } }
        // Strings get "value$i", booleans the opposite of their default, and any other type a Long
        // such as 1002L at index 2, so every field differs from its default and from the other
        // fields.
        val values = constructor.parameterTypes.mapIndexed { i, type ->
            when (type) {
                String::class.java -> "value$i"
                java.lang.Boolean.TYPE -> !(component(defaults, i) as Boolean)
                else -> 1000L + i
            }
        }
        val saved = constructor.newInstance(*values.toTypedArray()) as PanicSettings
        // These keys lie outside PanicSettings and are written before save, so the asserts after
        // it show that save leaves them alone.
        prefs.setAntiTheftPhoneNumber("+380990000000")
        prefs.setIntruderLastCapturedFailedCount(4)
        prefs.setIntruderLastLockscreenStatus(AppPrefs.INTRUDER_LOCKSCREEN_STATUS_CAPTURE_FAILED, 77L)

        prefs.save(saved)

        assertEquals(saved, prefs.settingsFlow.first())
        assertEquals("+380990000000", prefs.getAntiTheftPhoneNumber())
        assertEquals(4, prefs.getIntruderLastCapturedFailedCount())
        assertEquals(AppPrefs.INTRUDER_LOCKSCREEN_STATUS_CAPTURE_FAILED, prefs.getIntruderLastLockscreenStatus())
        assertEquals(77L, prefs.getIntruderLastLockscreenStatusAt())
    }

    @Test
    fun freshStoreReadsEmptyValues() = runBlocking {
        val settings = prefs.settingsFlow.first()
        for (i in 0 until PanicSettings::class.java.declaredFields.size) {
            val value = component(settings, i)
            // A fresh store must give "", false or 0L for every field.
            assertTrue("field $i = $value", value == "" || value == false || value == 0L)
        }
    }

    @Test
    fun securityLogAppendsClearsMigratesAndTrims() = runBlocking {
        prefs.appendSecurityLog("перший")
        prefs.appendSecurityLog("другий")
        // Each entry is stored followed by a blank line, "\n\n".
        assertEquals("перший\n\nдругий\n\n", prefs.getSecurityLog())
        prefs.clearSecurityLog()
        assertEquals("", prefs.getSecurityLog())

        // A log left by an older version under the DataStore key moves into the file once, ahead
        // of the next entry.
        host.app.dataStore.edit { it[prefs.securityLogKey] = "старий журнал\n\n" }
        prefs.appendSecurityLog("третій")
        assertNull(host.app.dataStore.data.first()[prefs.securityLogKey])
        assertEquals("старий журнал\n\nтретій\n\n", prefs.getSecurityLog())

        // Each entry is about 1,005 bytes, so 300 of them come to roughly 301,500 bytes, above the
        // 262,144-byte cap. The log must drop its oldest text, the migrated entry included, and
        // keep the newest at the end.
        val entry = "x".repeat(1000)
        repeat(300) { prefs.appendSecurityLog("$it $entry") }
        val file = File(host.app.filesDir, "PanicButton/security_log.txt")
        assertTrue(file.length() <= 256 * 1024)
        val log = prefs.getSecurityLog()
        assertTrue(log.endsWith("299 $entry\n\n"))
        assertFalse(log.contains("старий журнал"))
    }

    @Test
    fun preferenceFlowsEmitStoredValuesAndDefaults() = runBlocking {
        val data = host.app.dataStore.data
        // With nothing stored, the flows emit an empty log, false, an empty keyword and the
        // built-in reply template.
        assertEquals("", SecurityLogFlow(data, prefs).first())
        assertEquals(false, SmsLocationCommandEnabledFlow(data, prefs).first())
        assertEquals("", SmsLocationCommandKeywordFlow(data, prefs).first())
        assertEquals("Місцезнаходження: {map}", SmsLocationCommandReplyTemplateFlow(data, prefs).first())

        host.app.dataStore.edit { it[prefs.securityLogKey] = "запис" }
        prefs.setSmsLocationCommandEnabled(true)
        prefs.setSmsLocationCommandKeyword("де ти")
        prefs.setSmsLocationCommandReplyTemplate("Я тут: {map}")
        assertEquals("запис", SecurityLogFlow(data, prefs).first())
        assertEquals(true, SmsLocationCommandEnabledFlow(data, prefs).first())
        assertEquals("де ти", SmsLocationCommandKeywordFlow(data, prefs).first())
        assertEquals("Я тут: {map}", SmsLocationCommandReplyTemplateFlow(data, prefs).first())
    }
}
