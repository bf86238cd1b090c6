package com.example.panicbutton

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.panicbutton.security.BootAlarmWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootRecoveryTest {
    private val host = TestHost()
    private val notifications = shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun activeAlarm(antiTheftPhone: String) = runBlocking {
        host.prefs.save(PanicSettings(contactNumber = "+380501112233", isAlarmActive = true))
        host.prefs.setAntiTheftPhoneNumber(antiTheftPhone)
    }

    // The system's broadcasts reach the manifest receiver, which queues a check for each; their
    // start delays are then let pass.
    private fun broadcast(vararg actions: String) {
        actions.forEach { host.app.sendBroadcast(Intent(it)) }
        host.waitUntil { host.work("boot_alarm_check").count { it.state == WorkInfo.State.ENQUEUED } == actions.size }
        val queued = host.work("boot_alarm_check").filter { it.state == WorkInfo.State.ENQUEUED }.map { it.id }
        queued.forEach { WorkManagerTestInitHelper.getTestDriver(host.app)!!.setInitialDelayMet(it) }
        host.waitUntil { host.work("boot_alarm_check").filter { it.id in queued }.all { it.state.isFinished } }
    }

    @Test
    fun bootRestartsServiceAndSendsSmsToBothNumbersOnce() {
        host.grant(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION)
        host.simulateLocation(49.84, 24.03)
        activeAlarm(antiTheftPhone = "+380509998877")
        broadcast(Intent.ACTION_BOOT_COMPLETED)

        assertEquals("com.example.panicbutton.START_RECOVERY", shadowOf(host.app).nextStartedService.action)
        assertEquals(listOf("+380501112233", "+380509998877"), host.sentSms.map { it.first })
        assertTrue(host.sentSms.all { it.second.contains("Місцезнаходження: https://maps.google.com/?q=49.84,24.03") })
        assertTrue(host.log().contains("Boot panic SMS processed\nreason=boot_completed"))

        host.sentSms.clear()
        activeAlarm(antiTheftPhone = " +380501112233 ")
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(listOf("+380501112233"), host.sentSms.map { it.first })
    }

    @Test
    fun unlockPostsResumeNotificationThatResumesAlarm() {
        host.grant(Manifest.permission.SEND_SMS)
        activeAlarm(antiTheftPhone = "")
        broadcast(Intent.ACTION_USER_PRESENT)

        assertTrue(host.sentSms.isEmpty())
        assertEquals("com.example.panicbutton.START_RECOVERY", shadowOf(host.app).nextStartedService.action)
        val resume = notifications.getNotification(BootAlarmWorker.RESUME_NOTIFICATION_ID)
        assertEquals("Продовжити", resume.actions.single().title)

        resume.actions.single().actionIntent.send()
        host.waitUntil { host.log().contains("Тривогу продовжено після розблокування") }
        val started = shadowOf(host.app).nextStartedService
        assertEquals(PanicService.ACTION_START, started.action)
        assertTrue(started.getBooleanExtra(PanicService.EXTRA_SUPPRESS_STARTUP_SMS, false))
        assertNull(notifications.getNotification(BootAlarmWorker.RESUME_NOTIFICATION_ID))
    }

    @Test
    fun unlockWhileBootCheckWaitsKeepsTheBootSms() {
        host.grant(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION)
        host.simulateLocation(49.84, 24.03)
        activeAlarm(antiTheftPhone = "")
        broadcast(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT)

        assertEquals("+380501112233", host.sentSms.single().first)
        assertEquals("Продовжити", notifications.getNotification(BootAlarmWorker.RESUME_NOTIFICATION_ID).actions.single().title)
    }

    @Test
    fun inactiveAlarmDoesNothingAndMissingSmsPermissionIsLogged() {
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertNull(shadowOf(host.app).nextStartedService)
        assertEquals("", host.log())

        host.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        host.simulateLocation(49.84, 24.03)
        activeAlarm(antiTheftPhone = "")
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertTrue(host.sentSms.isEmpty())
        assertTrue(host.log().contains("result=send_sms_permission_missing"))
    }
}
