/*
 * Gives tests the phone side of the app and ways to read its state back. The constructor arguments
 * choose how sent SMS are answered. The init registers an SMS binder service, starts test
 * WorkManager and empties the settings store. Tests then drive everything through waitUntil, which
 * runs the main looper and answers new SMS until a condition holds. log, settings and work read
 * the results back with blocking calls.
 */
package com.example.panicbutton

import android.app.Activity
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.telephony.SmsManager
import androidx.datastore.preferences.core.edit
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.android.internal.telephony.ISms
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

/**
 * The host's part that a phone gives the app: an SMS service that reports every message sent,
 * test WorkManager, and an empty settings store. The DataStore instance outlives one test, so its
 * content is cleared here.
 */
class TestHost(val smsResultCode: Int = Activity.RESULT_OK, val answerSms: Boolean = true) {
    val app: Application = RuntimeEnvironment.getApplication()
    val prefs = AppPrefs(app)
    val sentSms = mutableListOf<Pair<String, String>>()
    /**
     * The shadow keeps only the last sent message, so the same params object turns up on every
     * poll. add returns false once it has been seen, and this makes each message recorded and
     * answered only once.
     */
    private val answered = mutableSetOf<Any>()

    init {
        // The registered binder answers each ISms call with a deep proxy, so SmsManager finds an
        // "isms" service to talk to.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, ReflectionHelpers.createDeepProxy(ISms::class.java))
        // SynchronousExecutor runs WorkManager's own tasks on the calling thread instead of a
        // pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // Clearing inside runBlocking leaves the store empty before the test's first read or
        // write.
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Runs the main looper and answers each newly sent SMS, until [done] holds. */
    fun waitUntil(timeoutMs: Long = 15_000L, done: () -> Boolean) {
        // The condition is checked before each poll, so one that already holds returns at once.
        // Otherwise the loop polls every 5 ms and throws IllegalStateException("timed out") after
        // 15 s by default.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            answerSentSms()
            Thread.sleep(5)
        }
    }

    private fun answerSentSms() {
        val manager = shadowOf(app.getSystemService(SmsManager::class.java))
        manager.lastSentTextMessageParams?.takeIf { answered.add(it) }?.let {
            sentSms += it.destinationAddress to it.text
            // The result code reaches the app's receiver as if the radio had reported it. When
            // answerSms is false, the message is recorded but no report is ever sent.
            if (answerSms) it.sentIntent.send(app, smsResultCode, null)
        }
        manager.lastSentMultipartTextMessageParams?.takeIf { answered.add(it) }?.let { params ->
            sentSms += params.destinationAddress to params.parts.joinToString("")
            // Every part gets its own report, all with the same code.
            if (answerSms) params.sentIntents.forEach { it.send(app, smsResultCode, null) }
        }
    }

    fun simulateLocation(latitude: Double, longitude: Double) {
        val location = Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            // The fix is stamped with the current wall-clock and elapsed-realtime times.
            it.time = System.currentTimeMillis()
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    fun log(): String = runBlocking { prefs.getSecurityLog() }

    fun settings(): PanicSettings = runBlocking { prefs.settingsFlow.first() }

    /**
     * get() blocks on the future and returns every record with the tag, including finished ones
     * that WorkManager still keeps.
     */
    fun work(tag: String): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosByTag(tag).get()
}
