/*
 * Restores an active alarm as a WorkManager job after the phone boots or is unlocked. enqueue
 * packs a reason and an attempt counter into the input data and schedules doWork after a delay.
 * doWork reads one settings snapshot from AppPrefs and returns at once if the alarm is off.
 * Otherwise it asks PanicService to start in recovery mode and logs each step to the security log.
 * On unlock it relaunches through RootManager or posts a resume notification, while on the first
 * boot attempt it texts the saved numbers with a location; if the service start failed on a boot
 * check, it reschedules itself up to three more times.
 */
package com.example.panicbutton.security

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.panicbutton.AppPrefs
import com.example.panicbutton.LocationHelper
import com.example.panicbutton.MainActivity
import com.example.panicbutton.PanicService
import com.example.panicbutton.RootManager
import com.example.panicbutton.SmsSender
import com.example.panicbutton.receiver.SafetyCheckActionReceiver
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Keeps no state between runs: everything comes from the input data and AppPrefs, so each retry is
 * a fresh instance that learns its attempt number only from KEY_ATTEMPT.
 */
class BootAlarmWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        /**
         * Serves both as the tag on every request and as the unique work name, and unlock checks
         * append "_unlock" to it while keeping the same tag.
         */
        private const val UNIQUE_WORK_NAME = "boot_alarm_check"
        /**
         * enqueue writes these two keys and doWork reads them, so both sides must use the same
         * strings.
         */
        private const val KEY_REASON = "reason"
        private const val KEY_ATTEMPT = "attempt"

        private const val RESUME_CHANNEL_ID = "panic_resume_channel"
        /**
         * Public, unlike the other constants, so code outside this class can refer to the same
         * notification slot.
         */
        const val RESUME_NOTIFICATION_ID = 7100

        /**
         * A fresh check uses the defaults, a 25 s delay and attempt 0; doWork passes a higher
         * attempt and a longer delay when it retries.
         */
        fun enqueue(
            context: Context,
            reason: String,
            initialDelaySeconds: Long = 25L,
            attempt: Int = 0
        ) {
            val request = OneTimeWorkRequest.Builder(BootAlarmWorker::class.java)
                .setInputData(
                    Data.Builder()
                        .putString(KEY_REASON, reason)
                        .putInt(KEY_ATTEMPT, attempt)
                        .build()
                )
                .setInitialDelay(initialDelaySeconds, TimeUnit.SECONDS)
                .addTag(UNIQUE_WORK_NAME)
                .build()

            // REPLACE cancels any check still pending under this name, so only the newest attempt
            // counter survives. Unlock checks have a name of their own, so an unlock never cancels
            // a pending boot check with its SMS, nor a boot retry of the service restart.
            WorkManager.getInstance(context).enqueueUniqueWork(
                if (reason == "user_unlocked") "${UNIQUE_WORK_NAME}_unlock" else UNIQUE_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }
    }

    override suspend fun doWork(): Result {
        // A request without a reason counts as a boot check, so at attempt 0 it can still send
        // SMS.
        val reason = inputData.getString(KEY_REASON) ?: "boot_completed"
        val attempt = inputData.getInt(KEY_ATTEMPT, 0)

        val appPrefs = AppPrefs(applicationContext)
        // first() takes a single snapshot, so settings changed during the run, which can last
        // minutes while waiting for a location, are not seen.
        val settings = appPrefs.settingsFlow.first()

        // With the alarm off nothing is logged and no retry is scheduled.
        if (!settings.isAlarmActive) {
            return Result.success()
        }

        appPrefs.setServiceStatus("Відновлення тривоги після увімкнення телефону...")

        // True only means startForegroundService did not throw, not that the service is actually
        // running.
        val restarted = restartPanicService()

        appPrefs.appendSecurityLog(
            """
            [${now()}] Boot panic service restart requested
            reason=$reason
            attempt=$attempt
            restarted=$restarted
            """.trimIndent()
        )

        if (restarted) {
            appPrefs.setServiceStatus("Тривогу відновлено після увімкнення телефону")
        }

        if (reason == "user_unlocked" && settings.isAlarmActive) {
            if (settings.rootModeEnabled) {
                // The result is only logged and shown in the status, and a failed root launch does
                // not fall back to the notification.
                val rootLaunch = RootManager(applicationContext).launchRootAutoResumeMainActivity()
                appPrefs.appendSecurityLog(
                    """
                    [${now()}] Root auto-resume after unlock
                    resumed=$rootLaunch
                    """.trimIndent()
                )
                appPrefs.setServiceStatus(
                    if (rootLaunch) {
                        "Root-режим: після розблокування запущено автоматичне продовження тривоги"
                    } else {
                        "Root-режим: не вдалося автоматично продовжити тривогу після розблокування"
                    }
                )
            } else {
                // Without root the user must act on the notification to resume.
                showResumeNotification()
            }
        }

        // SMS are sent only on the first attempt after boot, never after unlock or on retries
        if (attempt != 0 || reason == "user_unlocked") {
            appPrefs.appendSecurityLog(
                """
                [${now()}] Boot panic SMS skipped
                reason=$reason
                attempt=$attempt
                result=retry_attempt_no_sms
                """.trimIndent()
            )
        } else {
            val locationHelper = LocationHelper(applicationContext)

            // Waits up to 30 s before the first SMS is built.
            val location = acquireBootLocation(locationHelper)
            // The set keeps the contact number first and collapses the two numbers into one
            // recipient when both trim to the same string.
            val phones = linkedSetOf<String>()
            val contactNumber = settings.contactNumber.trim()
            if (contactNumber.isNotBlank()) {
                phones.add(contactNumber)
            }

            val antiTheftNumber = appPrefs.getAntiTheftPhoneNumber().trim()
            if (antiTheftNumber.isNotBlank()) {
                phones.add(antiTheftNumber)
            }

            // Checked just before sending; if the permission is missing, SMS are skipped for this
            // boot because the retries never send SMS.
            val smsPermissionGranted = ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.SEND_SMS
            ) == PackageManager.PERMISSION_GRANTED

            if (!smsPermissionGranted) {
                appPrefs.appendSecurityLog(
                    """
                    [${now()}] Boot panic SMS skipped
                    reason=$reason
                    attempt=$attempt
                    result=send_sms_permission_missing
                    """.trimIndent()
                )
            } else if (phones.isEmpty()) {
                appPrefs.appendSecurityLog(
                    """
                    [${now()}] Boot panic SMS skipped
                    reason=$reason
                    attempt=$attempt
                    result=no_recipients
                    """.trimIndent()
                )
            } else {
                val message = buildBootAlertMessage(reason = reason, location = location)

                // Sends one recipient at a time, suspending on each, and keeps every result paired
                // with its number for the log.
                val smsResults = phones.map { phone ->
                    phone to sendSmsSafe(phone, message)
                }
                // Without coordinates in the first SMS, wait longer and send a second one with the location
                val followupSmsResults = if (location == null && smsResults.isNotEmpty()) {
                    // Waits up to 90 s more, so the second SMS can come about two minutes after
                    // the first location wait began.
                    val followupLocation = waitForFollowupLocation(locationHelper)
                    if (followupLocation == null) {
                        "location_not_available"
                    } else {
                        val followupMessage = buildBootFollowupMessage(followupLocation)
                        phones.map { phone ->
                            phone to sendSmsSafe(phone, followupMessage)
                        }.joinToString(";") { (phone, result) ->
                            "$phone=${result.details}"
                        }
                    }
                } else {
                    "not_requested"
                }

                // Written only after any follow-up finished, so a worker stopped during the long
                // waits leaves no processed entry.
                appPrefs.appendSecurityLog(
                    """
                    [${now()}] Boot panic SMS processed
                    reason=$reason
                    attempt=$attempt
                    recipients=${phones.joinToString(",")}
                    results=${smsResults.joinToString(";") { (phone, result) -> "$phone=${result.details}" }}
                    followup_results=$followupSmsResults
                    """.trimIndent()
                )
            }
        }

        // Set after the SMS work, so on failure this status replaces the restoring text set at the
        // start.
        if (!restarted) {
            appPrefs.setServiceStatus("Не вдалося автоматично відновити тривогу після увімкнення")
        }

        // Retry chain: attempt 0 reschedules in 60 s as attempt 1, attempt 1 in 120 s, and attempt
        // 2 in 180 s as attempt 3; attempt 3 does not reschedule. A new boot enqueue with REPLACE
        // discards a pending retry and restarts the count.
        if (settings.isAlarmActive && !restarted && reason != "user_unlocked" && attempt < 3) {
            val nextDelaySeconds = when (attempt) {
                0 -> 60L
                1 -> 120L
                else -> 180L
            }

            enqueue(
                context = applicationContext,
                reason = reason,
                initialDelaySeconds = nextDelaySeconds,
                attempt = attempt + 1
            )

            appPrefs.appendSecurityLog(
                """
                [${now()}] Boot panic retry scheduled
                reason=$reason
                restarted=$restarted
                next_attempt=${attempt + 1}
                """.trimIndent()
            )
        }

        // Always success, so WorkManager's own backoff is never used, and retries happen only
        // through enqueue above.
        return Result.success()
    }

    private fun showResumeNotification() {
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists is allowed by the platform, so this runs on
        // every unlock check.
        val channel = NotificationChannel(
            RESUME_CHANNEL_ID,
            "Продовження тривоги",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Нагадування продовжити тривожний режим після розблокування"
        }
        manager.createNotificationChannel(channel)

        // The receiver is targeted by class, and the action tells it that this broadcast means
        // resume after unlock.
        val continueIntent = Intent(applicationContext, SafetyCheckActionReceiver::class.java).apply {
            action = "com.example.panicbutton.ACTION_RESUME_PANIC_AFTER_UNLOCK"
        }
        // The two request codes differ from each other, so the continue and content PendingIntents
        // are kept apart; FLAG_UPDATE_CURRENT refreshes an existing one instead of creating a
        // duplicate.
        val continuePendingIntent = PendingIntent.getBroadcast(
            applicationContext,
            7101,
            continueIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val contentIntent = Intent(applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val contentPendingIntent = PendingIntent.getActivity(
            applicationContext,
            7102,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Tapping the body opens MainActivity and dismisses the notification, and the action
        // button sends the broadcast instead.
        val notification = NotificationCompat.Builder(applicationContext, RESUME_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Продовжити тривожний режим")
            .setContentText("Після розблокування можна відновити аудіозапис у фоновому режимі.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(contentPendingIntent)
            .addAction(0, "Продовжити", continuePendingIntent)
            .build()

        // The fixed id means a second unlock replaces the previous notification rather than adding
        // one.
        NotificationManagerCompat.from(applicationContext)
            .notify(RESUME_NOTIFICATION_ID, notification)
    }

    private fun buildBootAlertMessage(reason: String, location: Location?): String {
        // Unknown reasons are shown with underscores turned into spaces, so "locked_boot" becomes
        // "locked boot".
        val reasonLabel = when (reason) {
            "boot_completed" -> "після увімкнення телефону"
            "user_unlocked" -> "після розблокування телефону"
            else -> reason.replace('_', ' ')
        }

        val mapsLink = if (location != null) {
            "https://maps.google.com/?q=${location.latitude},${location.longitude}"
        } else {
            ""
        }

        // mapsLink is non-blank exactly when location is non-null; the no-location text tells
        // recipients to expect the follow-up SMS that doWork sends in that case.
        return if (mapsLink.isNotBlank()) {
            "Телефон щойно знову увімкнули, хоча перед вимкненням був активний режим тривоги. " +
                "Причина події: $reasonLabel. Час: ${now()}. " +
                "Місцезнаходження: $mapsLink"
        } else {
            "Телефон щойно знову увімкнули, хоча перед вимкненням був активний режим тривоги. " +
                "Причина події: $reasonLabel. Час: ${now()}. " +
                "Координати ще не визначені. Очікуйте друге SMS з місцезнаходженням."
        }
    }

    private fun buildBootFollowupMessage(location: Location): String {
        val mapsLink = "https://maps.google.com/?q=${location.latitude},${location.longitude}"
        // Repeats the raw latitude and longitude after the link, so the coordinates can still be
        // read without opening it.
        return "Друге SMS після увімкнення телефону: координати визначено. " +
            "Місцезнаходження: $mapsLink " +
            "Координати: ${location.latitude}, ${location.longitude}"
    }

    /**
     * Creates a new SmsSender for each message and suspends until sendAndAwait reports; its
     * details string is what the security log records.
     */
    private suspend fun sendSmsSafe(phone: String, body: String): SmsSender.Result {
        return SmsSender(applicationContext).sendAndAwait(phone, body)
    }

    private fun now(): String {
        // A new formatter is built on each call in the device's time zone, with Locale.US so the
        // digits are always ASCII.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    }

    private suspend fun acquireBootLocation(locationHelper: LocationHelper): Location? {
        return waitForLocationUpdate(locationHelper, totalWaitMs = 30L * 1000L)
    }

    private suspend fun waitForFollowupLocation(locationHelper: LocationHelper): Location? {
        return waitForLocationUpdate(locationHelper, totalWaitMs = 90L * 1000L)
    }

    // Polls live, current and last known location every 2 s until one is found or the time runs out
    private suspend fun waitForLocationUpdate(locationHelper: LocationHelper, totalWaitMs: Long): Location? {
        // The finally block stops updates even when a location returns from inside the loop or the
        // coroutine is cancelled during delay.
        return try {
            locationHelper.startLocationUpdates()
            val startedAt = System.currentTimeMillis()

            // The time check runs before each round, so a round started just before the limit can
            // finish past totalWaitMs.
            while (System.currentTimeMillis() - startedAt < totalWaitMs) {
                locationHelper.getLatestLocation()?.let { return it }
                locationHelper.getCurrentLocationSafe()?.let { return it }
                // Tried last because a last known fix may be old; any non-null value is accepted
                // without checking its age.
                locationHelper.getLastKnownLocationSafe()?.let { return it }
                delay(2000)
            }

            null
        } finally {
            locationHelper.stopLocationUpdates()
        }
    }

    private fun restartPanicService(): Boolean {
        // Catches any Throwable from building or starting the intent and reports it only as false,
        // which drives the retry in doWork.
        return try {
            val intent = Intent(applicationContext, PanicService::class.java).apply {
                // The START_RECOVERY action is what distinguishes this start from an ordinary
                // start of PanicService.
                action = "com.example.panicbutton.START_RECOVERY"
            }
            ContextCompat.startForegroundService(applicationContext, intent)
            true
        } catch (_: Throwable) {
            false
        }
    }
}
