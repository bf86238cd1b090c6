/*
 * Runs the staged safety checks for the delayed and wellness modes under Robolectric. Each test
 * stores settings, then queues a first stage through the prefs and SafetyCheckScheduler. It then
 * releases the queued WorkManager jobs one at a time with the test driver. After the stages run,
 * it checks the prompt notification, the sent SMS, the security log, the stored settings and what
 * is left in the queue. JUnit builds a new instance for every test, so each test gets its own
 * TestHost, which empties the settings store.
 */
package com.example.panicbutton

import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkInfo
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SafetyCheckTest {
    private val host = TestHost()
    /**
     * The test driver belongs to the test WorkManager that TestHost's init sets up, so this field
     * must stay below host.
     */
    private val driver = WorkManagerTestInitHelper.getTestDriver(host.app)!!
    /**
     * The shadow lets the tests read posted notifications by id; the prompt uses 7200.
     */
    private val notifications = shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun save(settings: PanicSettings) = runBlocking { host.prefs.save(settings) }

    // Starts a delayed alert as MainActivity does, due in a minute.
    private fun startDelayedAlert(token: String = "token-1") = runBlocking {
        // The one-minute delay is never waited out, because runNext marks it as met.
        val triggerAt = System.currentTimeMillis() + 60_000L
        host.prefs.setDelayedAlertState(true, triggerAt, token)
        SafetyCheckScheduler.scheduleInitial(host.app, "delayed", triggerAt, token)
    }

    // Lets the queued stage's delay pass and waits until WorkManager has run it. A stage that
    // queues the next one replaces itself, so its record may be gone by then.
    private fun runNext(tag: String) {
        host.waitUntil { host.work(tag).any { it.state == WorkInfo.State.ENQUEUED } }
        // single throws if two stages with the same tag are queued at once, so each call also
        // checks that a stage queued only one successor.
        val next = host.work(tag).single { it.state == WorkInfo.State.ENQUEUED }
        driver.setInitialDelayMet(next.id)
        // Polling through waitUntil also runs the main looper and answers sent SMS, which a final
        // stage waiting for its send report needs before it can finish.
        host.waitUntil { host.work(tag).none { it.id == next.id && !it.state.isFinished } }
    }

    @Test
    fun delayedAlertPromptsThenSendsSms() {
        save(PanicSettings(delayedAlertPhone = "+380671234567", delayedAlertMessageTemplate = "Час {time}, місце {map}"))
        startDelayedAlert()

        // The first run posts the prompt and the second is the final stage, which sends the SMS.
        runNext("safety_check_delayed")
        assertEquals("Відкладена тривога", notifications.getNotification(7200).extras.getString("android.title"))
        runNext("safety_check_delayed")

        val (number, text) = host.sentSms.single()
        assertEquals("+380671234567", number)
        assertTrue(text, text.matches(Regex("Час \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d, місце координати недоступні")))
        // Log entries are stored as lines joined by \n, so the whole entry is matched.
        assertTrue(host.log().contains("Safety final action\nmode=delayed\nresult=sent_ok"))
        assertFalse(host.settings().delayedAlertActive)
        assertTrue(host.work("safety_check_delayed").none { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test
    fun wellnessCheckGoesThroughTwoPromptsAndIsQueuedAgain() {
        save(PanicSettings(wellnessEnabled = true, wellnessPhone = "+380671234567", wellnessIntervalHours = "6"))
        runBlocking {
            host.prefs.setWellnessSchedule(System.currentTimeMillis() + 60_000L, "token-1")
            SafetyCheckScheduler.scheduleInitial(host.app, "wellness", System.currentTimeMillis() + 60_000L, "token-1")
        }

        // Two prompt stages run first (the log shows stage=2 after the second), and the third run
        // sends the SMS.
        runNext("safety_check_wellness")
        runNext("safety_check_wellness")
        assertTrue(host.log().contains("Safety prompt shown\nmode=wellness\nstage=2"))
        runNext("safety_check_wellness")

        assertEquals("+380671234567", host.sentSms.single().first)
        val settings = host.settings()
        assertNotEquals("token-1", settings.wellnessToken)
        val sixHours = 6 * 60 * 60 * 1000L
        // The next check should be 21,600,000 ms after the moment it was scheduled, which is a
        // little before now, so the gap may fall short of six hours by up to a minute.
        assertTrue(settings.wellnessNextCheckAt - System.currentTimeMillis() in (sixHours - 60_000L)..sixHours)
        assertEquals(1, host.work("safety_check_wellness").count { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test
    fun confirmStopsDelayedAlertAndStaleJobDoesNothing() {
        save(PanicSettings(delayedAlertPhone = "+380671234567"))
        startDelayedAlert()
        runNext("safety_check_delayed")

        val prompt = notifications.getNotification(7200)
        assertEquals("Я в порядку", prompt.actions.single().title)
        // Sending the action's PendingIntent stands in for the user's tap; it is handled
        // asynchronously, hence the wait for the log entry.
        prompt.actions.single().actionIntent.send()
        host.waitUntil { host.log().contains("Safety check confirmed\nmode=delayed") }

        assertFalse(host.settings().delayedAlertActive)
        assertTrue(host.work("safety_check_delayed").none { it.state == WorkInfo.State.ENQUEUED })
        assertTrue(notifications.allNotifications.isEmpty())

        // A final stage still carrying the old token must not act.
        startDelayedAlert("token-2")
        // Queuing stage 99 directly reaches the final action at once, as the next test shows. Here
        // it carries token-1 while the stored token is now token-2.
        SafetyCheckScheduler.scheduleStage(host.app, "delayed", 99, "token-1", 60_000L)
        runNext("safety_check_delayed")
        assertTrue(host.sentSms.isEmpty())
        assertFalse(host.log().contains("Safety final action"))
    }

    @Test
    fun finalActionWithoutChoicesOrWithAudio() {
        // With both choices off, the final stage logs no_actions_selected and does nothing else.
        save(PanicSettings(delayedAlertSendSms = false, delayedAlertRecordAudio = false))
        startDelayedAlert()
        SafetyCheckScheduler.scheduleStage(host.app, "delayed", 99, "token-1", 60_000L)
        runNext("safety_check_delayed")
        assertTrue(host.log().contains("result=no_actions_selected"))

        // The second round reuses token-1, and the new settings replace the first ones.
        save(PanicSettings(delayedAlertSendSms = false, delayedAlertRecordAudio = true, delayedAlertFolderUri = "folder-x"))
        startDelayedAlert()
        SafetyCheckScheduler.scheduleStage(host.app, "delayed", 99, "token-1", 60_000L)
        runNext("safety_check_delayed")
        // The audio choice shows up as a start of PanicService, which the shadow records along
        // with its extras.
        val started = shadowOf(host.app).nextStartedService
        assertEquals(PanicService.ACTION_START, started.action)
        assertTrue(started.getBooleanExtra(PanicService.EXTRA_SUPPRESS_STARTUP_SMS, false))
        assertEquals("folder-x", started.getStringExtra(PanicService.EXTRA_OVERRIDE_GOOGLE_FOLDER_ID))
        assertEquals("DelayedAlert", started.getStringExtra(PanicService.EXTRA_STORAGE_SUBFOLDER))
        assertTrue(host.log().contains("result=audio_record_started"))
    }
}
