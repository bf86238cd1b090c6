/*
 * Runs a staged safety check for two modes: "delayed" and, for any other mode value, a recurring
 * wellness check. Each run reads mode, stage and token from the work input, loads one snapshot of
 * the settings, and quietly drops the work if the token no longer matches the stored one. Prompt
 * stages show a notification, log it and schedule the next stage. The final stage records audio
 * and/or sends an SMS, then either starts a new wellness cycle or clears the delayed alert. Every
 * return is success, so WorkManager never retries this work.
 */
package com.example.panicbutton

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.first

class SafetyCheckWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Work without a mode does nothing and still succeeds, so it is not retried.
        val mode = inputData.getString("mode") ?: return Result.success()
        // Input without a stage is handled as the first prompt.
        val stage = inputData.getInt("stage", 1)
        val token = inputData.getString("token").orEmpty()
        val prefs = AppPrefs(applicationContext)
        // first() takes a single snapshot of the settings, and every decision in this run uses it.
        val settings = prefs.settingsFlow.first()

        // Each new schedule stores a new token, and turning a mode off clears its active flag.
        // Work left over from an earlier or cancelled chain fails this check.
        val isValid = when (mode) {
            "delayed" -> settings.delayedAlertActive && settings.delayedAlertToken == token
            else -> settings.wellnessEnabled && settings.wellnessToken == token
        }
        // Outdated work ends with success rather than failure, so WorkManager does not run it
        // again.
        if (!isValid) return Result.success()

        when (stage) {
            1 -> {
                val promptStyle = when (mode) {
                    "delayed" -> settings.delayedAlertPromptStyle
                    else -> settings.wellnessPromptStyle
                }
                // A delayed alert with the "hidden" style shows no prompt, but it is still logged
                // and the final action is still scheduled.
                if (!(mode == "delayed" && promptStyle == "hidden")) {
                    SafetyCheckScheduler.showPromptNotification(applicationContext, mode, stage, promptStyle)
                }
                prefs.appendSecurityLog(
                    """
                    [${now()}] Safety prompt shown
                    mode=$mode
                    stage=$stage
                    """.trimIndent()
                )
                // Delayed waits 3 × 60,000 = 180,000 ms (3 minutes). Wellness waits 600,000 ms (10
                // minutes).
                val nextDelay = if (mode == "delayed") 3 * 60_000L else 10 * 60_000L
                // Отложенный режим сразу переходит к финальному действию, без второй стадии.
                SafetyCheckScheduler.scheduleStage(
                    applicationContext,
                    mode = mode,
                    stage = if (mode == "delayed") 99 else 2,
                    token = token,
                    delayMs = nextDelay,
                )
            }

            // In this file only wellness stage 1 schedules stage 2. The delayed branch handles
            // delayed work that arrives with stage 2.
            2 -> {
                val promptStyle = if (mode == "delayed") {
                    // Отложенный режим: вторую стадию делаем максимально заметной (шторка + звук).
                    "shade_sound"
                } else {
                    settings.wellnessPromptStyle
                }

                SafetyCheckScheduler.showPromptNotification(applicationContext, mode, stage, promptStyle)
                prefs.appendSecurityLog(
                    """
                    [${now()}] Safety prompt shown
                    mode=$mode
                    stage=$stage
                    """.trimIndent()
                )
                // For wellness, the action runs 20 minutes after the first prompt if the chain is
                // still valid.
                SafetyCheckScheduler.scheduleStage(
                    applicationContext,
                    mode = mode,
                    stage = 99,
                    token = token,
                    delayMs = 10 * 60_000L,
                )
            }

            else -> {
                // Reached for stage 99 and for any stage number other than 1 or 2.
                val result = performFinalAction(mode, settings)
                prefs.appendSecurityLog(
                    """
                    [${now()}] Safety final action
                    mode=$mode
                    result=$result
                    """.trimIndent()
                )

                if (mode != "delayed") {
                    // The text setting is parsed as a number of hours. "abc" falls back to 24,
                    // giving 86,400,000 ms. "0" is raised to 1, giving 3,600,000 ms.
                    val interval = settings.wellnessIntervalHours.toLongOrNull()?.coerceAtLeast(1L) ?: 24L
                    val nextAt = System.currentTimeMillis() + interval * 60L * 60L * 1000L
                    // A fresh token makes the check at the top reject any work still queued from
                    // the finished cycle.
                    val nextToken = UUID.randomUUID().toString()
                    // The schedule is saved before the work is queued, so the stored token already
                    // matches when that work runs.
                    prefs.setWellnessSchedule(nextAt, nextToken)
                    SafetyCheckScheduler.scheduleInitial(applicationContext, mode, nextAt, nextToken)
                } else {
                    // The delayed alert is one-shot: after its final action, its state is cleared
                    // and its work is cancelled.
                    prefs.clearDelayedAlertState()
                    SafetyCheckScheduler.cancelDelayedAlert(applicationContext)
                }
            }
        }

        return Result.success()
    }

    /**
     * Picks the settings for the given mode and returns a "|"-joined outcome string that is
     * written to the log.
     */
    private suspend fun performFinalAction(mode: String, settings: PanicSettings): String {
        val sendSms = if (mode == "delayed") settings.delayedAlertSendSms else settings.wellnessSendSms
        val recordAudio = if (mode == "delayed") settings.delayedAlertRecordAudio else settings.wellnessRecordAudio
        val phone = if (mode == "delayed") settings.delayedAlertPhone else settings.wellnessPhone
        val template = if (mode == "delayed") settings.delayedAlertMessageTemplate else settings.wellnessMessageTemplate
        val folderId = if (mode == "delayed") settings.delayedAlertFolderUri else settings.wellnessFolderUri

        // With neither action enabled, nothing is started or sent.
        if (!sendSms && !recordAudio) {
            return "no_actions_selected"
        }

        val parts = mutableListOf<String>()

        if (recordAudio) {
            val mediaSubdir = if (mode == "delayed") "DelayedAlert" else "WellnessCheck"
            // The extras pass this mode's folder, a subfolder name for the mode, and a flag named
            // for suppressing the startup SMS.
            val intent = Intent(applicationContext, PanicService::class.java).apply {
                action = "com.example.panicbutton.START"
                putExtra("extra_suppress_startup_sms", true)
                putExtra("extra_override_google_folder_id", folderId)
                putExtra("extra_storage_subfolder", mediaSubdir)
            }
            ContextCompat.startForegroundService(applicationContext, intent)
            parts += "audio_record_started"
        }

        if (sendSms) {
            if (phone.isBlank()) {
                // Audio that has already started stays in the result, for example
                // "audio_record_started|phone_blank".
                return (parts + "phone_blank").joinToString("|")
            }
            val location = readLocation()
            val msg = buildMessage(template, mode, location?.latitude, location?.longitude)
            val result = SmsSender(applicationContext).sendAndAwait(phone, msg)
            // Failures are prefixed, so a log reads like
            // "audio_record_started|sms_failed:<details>".
            parts += if (result.sent) result.details else "sms_failed:${result.details}"
        }

        return parts.joinToString("|")
    }

    /**
     * Returns null when neither fine nor coarse location is granted. Otherwise it tries a current
     * fix, then the last known location.
     */
    private suspend fun readLocation(): Location? {
        val hasFine = ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasFine && !hasCoarse) return null
        val helper = LocationHelper(applicationContext)
        return helper.getCurrentLocationSafe() ?: helper.getLastKnownLocationSafe()
    }

    /**
     * Fills the template placeholders. {map} and {coords} both get the same link. With no
     * coordinates, fixed fallback text goes into the link, {lat} and {lon} slots.
     */
    private fun buildMessage(template: String, mode: String, lat: Double?, lon: Double?): String {
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val link = if (lat != null && lon != null) {
            "https://maps.google.com/?q=$lat,$lon"
        } else {
            "координати недоступні"
        }
        val reason = if (mode == "delayed") {
            "відкладена тривога без підтвердження"
        } else {
            "не отримано підтвердження самопочуття"
        }
        return template
            .replace("{time}", now)
            .replace("{reason}", reason)
            .replace("{map}", link)
            .replace("{coords}", link)
            .replace("{lat}", lat?.toString() ?: "невідомо")
            .replace("{lon}", lon?.toString() ?: "невідомо")
    }

    /**
     * Locale.US keeps log timestamps in the same digits whatever the device locale, unlike the
     * message time, which uses the default locale.
     */
    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
}
