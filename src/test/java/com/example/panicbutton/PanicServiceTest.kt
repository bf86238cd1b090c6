/*
 * Robolectric tests that drive PanicService through start and stop intents, using TestHost for
 * granted permissions, a simulated location fix, the settings store, the record of sent SMS and
 * the app log. Each service test saves settings first, then sends commands through `command`. It
 * waits until the log or the stored settings show the result before asserting, because the
 * service's effects land after startCommand returns. The last test checks LocationHelper alone.
 */
package com.example.panicbutton

import android.Manifest
import android.content.Intent
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PanicServiceTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets a fresh host and a
     * fresh service.
     */
    private val host = TestHost()

    // One service instance takes every command, as on a phone.
    private val service = Robolectric.buildService(PanicService::class.java).create()

    // A recording left running would queue its chunk into a later test.
    @After
    fun destroyService() {
        service.destroy()
    }

    /**
     * Every command reuses start id 1 and flags 0; the extras lambda runs on the new Intent before
     * delivery.
     */
    private fun command(action: String, extras: Intent.() -> Unit = {}) {
        service.withIntent(Intent(action).apply(extras)).startCommand(0, 1)
    }

    @Test
    fun startSendsStartupSmsWithLocation() {
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS, Manifest.permission.RECORD_AUDIO)
        host.simulateLocation(50.45, 30.52)
        runBlocking { host.prefs.save(PanicSettings(contactNumber = "+380501112233", messageTemplate = "Час: {time}. Місце: {map}")) }

        command(PanicService.ACTION_START)
        host.waitUntil { host.log().contains("Panic startup SMS") }

        // single() fails the test if no SMS or more than one SMS went out.
        val (number, text) = host.sentSms.single()
        assertEquals("+380501112233", number)
        assertTrue(text, text.matches(Regex("Час: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\. Місце: https://maps\\.google\\.com/\\?q=50\\.45,30\\.52")))
        assertTrue(host.log(), host.log().contains("sent=true"))
        assertTrue(host.settings().isAlarmActive)
    }

    @Test
    fun stopQueuesChunkUploadAndEndsAlarm() {
        host.grant(Manifest.permission.RECORD_AUDIO)
        runBlocking { host.prefs.save(PanicSettings(contactNumber = "+380501112233", googleAccountEmail = "user@example.com", googleFolderId = "main-folder")) }

        command(PanicService.ACTION_START) {
            putExtra(PanicService.EXTRA_SUPPRESS_STARTUP_SMS, true)
            putExtra(PanicService.EXTRA_OVERRIDE_GOOGLE_FOLDER_ID, "override-folder")
            putExtra(PanicService.EXTRA_STORAGE_SUBFOLDER, "DelayedAlert")
        }
        // Stopping only after the alarm is active makes the stop act on a running recording, which
        // produces the chunk to upload.
        host.waitUntil { host.settings().isAlarmActive }
        command(PanicService.ACTION_STOP)
        host.waitUntil { host.log().contains("Тривогу зупинено") }

        assertTrue(host.sentSms.isEmpty())
        assertFalse(host.settings().isAlarmActive)
        assertEquals("Запис не йде", host.settings().serviceStatus)
        val queued = host.work("gdrive_upload_queue").single()
        // WorkInfo carries output data but not input data, so the request's input is read from
        // WorkManager's own database by the work id.
        val input = WorkManagerImpl.getInstance(host.app).workDatabase.workSpecDao().getWorkSpec(queued.id.toString())!!.input
        assertEquals("user@example.com", input.getString("account_email"))
        assertEquals("override-folder", input.getString("folder_id"))
        assertEquals("DelayedAlert", input.getString("child_folder_name"))
        assertTrue(input.getString("local_file_path")!!.contains("/PanicButton/DelayedAlert/audio_"))
    }

    @Test
    fun locationHelperGivesNullWithoutPermission() = runBlocking {
        // No permission is granted, so the simulated fix must not reach any of the three getters.
        host.simulateLocation(50.45, 30.52)
        val helper = LocationHelper(host.app)
        helper.startLocationUpdates()
        assertNull(helper.getCurrentLocationSafe())
        assertNull(helper.getLastKnownLocationSafe())
        assertNull(helper.getLatestLocation())
        helper.stopLocationUpdates()
    }
}
