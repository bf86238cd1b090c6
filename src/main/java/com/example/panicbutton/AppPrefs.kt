/*
 * Persists the app's settings and runtime state in a Preferences DataStore, and keeps a
 * size-capped security log in a text file in app-private storage. settingsFlow turns each
 * DataStore snapshot into a PanicSettings, using "" for missing strings, false for missing
 * booleans and 0L for missing longs. save writes a whole PanicSettings back in one edit. Narrower
 * setters and one-shot getters touch single keys or small groups, such as the delayed-alert and
 * wellness schedule values. A log still held under securityLogKey is moved into the file on the
 * first read, and the key is then removed.
 */
package com.example.panicbutton

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.io.File
import java.io.IOException

/**
 * The delegate yields a single DataStore per process for this name, so every AppPrefs instance
 * shares the same stored data whatever Context it was built with.
 */
val Context.dataStore by preferencesDataStore(name = "panic_prefs")

/**
 * Caches nothing itself: every getter reads the current DataStore snapshot or the log file, so
 * separate instances always agree.
 */
class AppPrefs(private val context: Context) {
    // The string names are the stored identifiers: renaming one orphans values already saved under
    // the old name, and reading an existing name through a key of another type fails with a cast
    // error.
    private val phoneKey = stringPreferencesKey("phone")
    private val messageKey = stringPreferencesKey("message")
    private val videoPhoneKey = stringPreferencesKey("video_phone")
    private val videoMessageKey = stringPreferencesKey("video_message")
    private val treeUriKey = stringPreferencesKey("tree_uri")
    // Kept as a String rather than a number to match PanicSettings; the wellness interval and
    // intruder threshold keys are strings too, so parsing them is up to the reader.
    private val chunkKey = stringPreferencesKey("chunk_minutes")
    private val statusKey = stringPreferencesKey("service_status")
    private val isAlarmActiveKey = booleanPreferencesKey("is_alarm_active")
    private val googleAccountEmailKey = stringPreferencesKey("google_account_email")
    private val googleFolderIdKey = stringPreferencesKey("google_folder_id")
    private val preferExternalMicKey = booleanPreferencesKey("prefer_external_mic")
    private val delayedAlertPhoneKey = stringPreferencesKey("delayed_alert_phone")
    private val delayedAlertMessageKey = stringPreferencesKey("delayed_alert_message")
    private val delayedAlertPromptStyleKey = stringPreferencesKey("delayed_alert_prompt_style")
    private val delayedAlertSendSmsKey = booleanPreferencesKey("delayed_alert_send_sms")
    private val delayedAlertRecordAudioKey = booleanPreferencesKey("delayed_alert_record_audio")
    private val delayedAlertFolderUriKey = stringPreferencesKey("delayed_alert_folder_uri")
    private val delayedAlertActiveKey = booleanPreferencesKey("delayed_alert_active")
    private val delayedAlertTriggerAtKey = longPreferencesKey("delayed_alert_trigger_at")
    private val delayedAlertTokenKey = stringPreferencesKey("delayed_alert_token")
    private val wellnessEnabledKey = booleanPreferencesKey("wellness_enabled")
    private val wellnessPhoneKey = stringPreferencesKey("wellness_phone")
    private val wellnessMessageKey = stringPreferencesKey("wellness_message")
    private val wellnessPromptStyleKey = stringPreferencesKey("wellness_prompt_style")
    private val wellnessSendSmsKey = booleanPreferencesKey("wellness_send_sms")
    private val wellnessRecordAudioKey = booleanPreferencesKey("wellness_record_audio")
    private val wellnessFolderUriKey = stringPreferencesKey("wellness_folder_uri")
    private val wellnessIntervalHoursKey = stringPreferencesKey("wellness_interval_hours")
    private val wellnessNextCheckAtKey = longPreferencesKey("wellness_next_check_at")
    private val wellnessTokenKey = stringPreferencesKey("wellness_token")
    private val rootModeEnabledKey = booleanPreferencesKey("root_mode_enabled")
    private val intruderCaptureEnabledKey = booleanPreferencesKey("intruder_capture_enabled")
    private val intruderFailedAttemptsThresholdKey = stringPreferencesKey("intruder_failed_attempts_threshold")
    private val intruderFolderIdKey = stringPreferencesKey("intruder_folder_id")
    // Int keys, read back as 0 when absent, so a cleared counter and one never set look the same.
    private val intruderLastCapturedFailedCountKey = intPreferencesKey("intruder_last_captured_failed_count")
    private val intruderPendingCaptureAttemptsKey = intPreferencesKey("intruder_pending_capture_attempts")
    private val intruderLastLockscreenStatusKey = stringPreferencesKey("intruder_last_lockscreen_status")
    private val intruderLastLockscreenStatusAtKey = longPreferencesKey("intruder_last_lockscreen_status_at")
    private val antiTheftEnabledKey = booleanPreferencesKey("anti_theft_enabled")
    private val antiTheftPhoneKey = stringPreferencesKey("anti_theft_phone")
    private val antiTheftLastSimFingerprintKey = stringPreferencesKey("anti_theft_last_sim_fingerprint")
    private val antiTheftLastAlarmFingerprintKey = stringPreferencesKey("anti_theft_last_alarm_fingerprint")
    private val antiTheftMessageTemplateKey = stringPreferencesKey("anti_theft_message_template")
    // These four keys are public, unlike the others, so code outside this class can refer to them
    // directly.
    val smsLocationCommandEnabledKey = booleanPreferencesKey("sms_location_command_enabled")
    val smsLocationCommandKeywordKey = stringPreferencesKey("sms_location_command_keyword")
    val smsLocationCommandReplyTemplateKey = stringPreferencesKey("sms_location_command_reply_template")
    val securityLogKey = stringPreferencesKey("security_log")
    // Set to true by cleanupLegacySecurityLogKey; once set, and with no legacy text left, that
    // cleanup's edit makes no change.
    private val securityLogMigratedKey = booleanPreferencesKey("security_log_migrated")

    // PanicSettings arguments are positional, so this order must match its constructor; a fresh
    // install yields all-empty settings. Anti-theft values, intruder counters and lockscreen
    // status are not part of it and have their own getters.
    val settingsFlow: Flow<PanicSettings> = context.dataStore.data.map { prefs ->
        PanicSettings(
            prefs[phoneKey].orEmpty(),
            prefs[messageKey].orEmpty(),
            prefs[videoPhoneKey].orEmpty(),
            prefs[videoMessageKey].orEmpty(),
            prefs[treeUriKey].orEmpty(),
            prefs[chunkKey].orEmpty(),
            prefs[statusKey].orEmpty(),
            prefs[isAlarmActiveKey] ?: false,
            prefs[googleAccountEmailKey].orEmpty(),
            prefs[googleFolderIdKey].orEmpty(),
            prefs[preferExternalMicKey] ?: false,
            prefs[delayedAlertPhoneKey].orEmpty(),
            prefs[delayedAlertMessageKey].orEmpty(),
            prefs[delayedAlertPromptStyleKey].orEmpty(),
            prefs[delayedAlertSendSmsKey] ?: false,
            prefs[delayedAlertRecordAudioKey] ?: false,
            prefs[delayedAlertFolderUriKey].orEmpty(),
            prefs[delayedAlertActiveKey] ?: false,
            prefs[delayedAlertTriggerAtKey] ?: 0L,
            prefs[delayedAlertTokenKey].orEmpty(),
            prefs[wellnessEnabledKey] ?: false,
            prefs[wellnessPhoneKey].orEmpty(),
            prefs[wellnessMessageKey].orEmpty(),
            prefs[wellnessPromptStyleKey].orEmpty(),
            prefs[wellnessSendSmsKey] ?: false,
            prefs[wellnessRecordAudioKey] ?: false,
            prefs[wellnessFolderUriKey].orEmpty(),
            prefs[wellnessIntervalHoursKey].orEmpty(),
            prefs[wellnessNextCheckAtKey] ?: 0L,
            prefs[wellnessTokenKey].orEmpty(),
            prefs[rootModeEnabledKey] ?: false,
            prefs[intruderCaptureEnabledKey] ?: false,
            prefs[intruderFailedAttemptsThresholdKey].orEmpty(),
            prefs[intruderFolderIdKey].orEmpty(),
            prefs[smsLocationCommandEnabledKey] ?: false,
            prefs[smsLocationCommandKeywordKey].orEmpty(),
            prefs[smsLocationCommandReplyTemplateKey].orEmpty()
        )
    }

    // All fields go in one atomic edit, including runtime state such as service status, alarm
    // flag, delayed-alert token and wellness schedule. Passing an object read earlier therefore
    // replaces values the narrower setters wrote since then. Keys outside PanicSettings are left
    // as they are.
    suspend fun save(settings: PanicSettings) {
        context.dataStore.edit { prefs ->
            prefs[phoneKey] = settings.contactNumber
            prefs[messageKey] = settings.messageTemplate
            prefs[videoPhoneKey] = settings.videoPhoneNumber
            prefs[videoMessageKey] = settings.videoMessageTemplate
            prefs[treeUriKey] = settings.driveTreeUri
            prefs[chunkKey] = settings.chunkMinutes
            prefs[statusKey] = settings.serviceStatus
            prefs[isAlarmActiveKey] = settings.isAlarmActive
            prefs[googleAccountEmailKey] = settings.googleAccountEmail
            prefs[googleFolderIdKey] = settings.googleFolderId
            prefs[preferExternalMicKey] = settings.preferExternalMic
            prefs[delayedAlertPhoneKey] = settings.delayedAlertPhone
            prefs[delayedAlertMessageKey] = settings.delayedAlertMessageTemplate
            prefs[delayedAlertPromptStyleKey] = settings.delayedAlertPromptStyle
            prefs[delayedAlertSendSmsKey] = settings.delayedAlertSendSms
            prefs[delayedAlertRecordAudioKey] = settings.delayedAlertRecordAudio
            prefs[delayedAlertFolderUriKey] = settings.delayedAlertFolderUri
            prefs[delayedAlertActiveKey] = settings.delayedAlertActive
            prefs[delayedAlertTriggerAtKey] = settings.delayedAlertTriggerAt
            prefs[delayedAlertTokenKey] = settings.delayedAlertToken
            prefs[wellnessEnabledKey] = settings.wellnessEnabled
            prefs[wellnessPhoneKey] = settings.wellnessPhone
            prefs[wellnessMessageKey] = settings.wellnessMessageTemplate
            prefs[wellnessPromptStyleKey] = settings.wellnessPromptStyle
            prefs[wellnessSendSmsKey] = settings.wellnessSendSms
            prefs[wellnessRecordAudioKey] = settings.wellnessRecordAudio
            prefs[wellnessFolderUriKey] = settings.wellnessFolderUri
            prefs[wellnessIntervalHoursKey] = settings.wellnessIntervalHours
            prefs[wellnessNextCheckAtKey] = settings.wellnessNextCheckAt
            prefs[wellnessTokenKey] = settings.wellnessToken
            prefs[rootModeEnabledKey] = settings.rootModeEnabled
            prefs[intruderCaptureEnabledKey] = settings.intruderCaptureEnabled
            prefs[intruderFailedAttemptsThresholdKey] = settings.intruderFailedAttemptsThreshold
            prefs[intruderFolderIdKey] = settings.intruderFolderId
            prefs[smsLocationCommandEnabledKey] = settings.smsLocationCommandEnabled
            prefs[smsLocationCommandKeywordKey] = settings.smsLocationCommandKeyword
            prefs[smsLocationCommandReplyTemplateKey] = settings.smsLocationCommandReplyTemplate
        }
    }

    // A null Uri is stored as "", the same value settingsFlow gives for a missing key, so a
    // cleared folder reads exactly like one never chosen.
    suspend fun saveTreeUri(uri: Uri?) {
        context.dataStore.edit { preferences ->
            preferences[treeUriKey] = uri?.toString().orEmpty()
        }
    }

    suspend fun setServiceStatus(status: String) {
        context.dataStore.edit { prefs -> prefs[statusKey] = status }
    }

    suspend fun setAlarmActive(isActive: Boolean) {
        context.dataStore.edit { prefs -> prefs[isAlarmActiveKey] = isActive }
    }

    // Both values are written in one edit, so a reader never sees a new account paired with the
    // old folder id.
    suspend fun saveGoogleDrive(accountEmail: String, folderId: String) {
        context.dataStore.edit { prefs ->
            prefs[googleAccountEmailKey] = accountEmail
            prefs[googleFolderIdKey] = folderId
        }
    }

    suspend fun setIntruderFolderId(folderId: String) {
        context.dataStore.edit { prefs ->
            prefs[intruderFolderIdKey] = folderId
        }
    }

    // Writes "" instead of removing the keys; settingsFlow maps both to "", so callers see no
    // difference.
    suspend fun clearGoogleDrive() {
        context.dataStore.edit { prefs ->
            prefs[googleAccountEmailKey] = ""
            prefs[googleFolderIdKey] = ""
        }
    }

    suspend fun setAntiTheftEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[antiTheftEnabledKey] = enabled
        }
    }

    suspend fun setAntiTheftPhoneNumber(phone: String) {
        context.dataStore.edit { prefs ->
            prefs[antiTheftPhoneKey] = phone
        }
    }

    suspend fun setAntiTheftLastSimFingerprint(value: String) {
        context.dataStore.edit { prefs ->
            prefs[antiTheftLastSimFingerprintKey] = value
        }
    }

    suspend fun setAntiTheftLastAlarmFingerprint(value: String) {
        context.dataStore.edit { prefs ->
            prefs[antiTheftLastAlarmFingerprintKey] = value
        }
    }

    // "" matches the getter's default, so after clearing, the stored fingerprint compares as never
    // recorded.
    suspend fun clearAntiTheftLastAlarmFingerprint() {
        context.dataStore.edit { prefs ->
            prefs[antiTheftLastAlarmFingerprintKey] = ""
        }
    }

    suspend fun setAntiTheftMessageTemplate(value: String) {
        context.dataStore.edit { prefs ->
            prefs[antiTheftMessageTemplateKey] = value
        }
    }

    suspend fun setSmsLocationCommandEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[smsLocationCommandEnabledKey] = enabled
        }
    }

    suspend fun setSmsLocationCommandKeyword(value: String) {
        context.dataStore.edit { prefs ->
            prefs[smsLocationCommandKeywordKey] = value
        }
    }

    suspend fun setSmsLocationCommandReplyTemplate(value: String) {
        context.dataStore.edit { prefs ->
            prefs[smsLocationCommandReplyTemplateKey] = value
        }
    }

    // Active flag, trigger time and token change together in one transaction, so a reader never
    // sees a token from one schedule with the time of another.
    suspend fun setDelayedAlertState(active: Boolean, triggerAt: Long, token: String) {
        context.dataStore.edit { prefs ->
            prefs[delayedAlertActiveKey] = active
            prefs[delayedAlertTriggerAtKey] = triggerAt
            prefs[delayedAlertTokenKey] = token
        }
    }

    // Resets to the same defaults settingsFlow uses for missing keys (false, 0L, ""), so a cleared
    // alert reads as one never set.
    suspend fun clearDelayedAlertState() {
        context.dataStore.edit { prefs ->
            prefs[delayedAlertActiveKey] = false
            prefs[delayedAlertTriggerAtKey] = 0L
            prefs[delayedAlertTokenKey] = ""
        }
    }

    // Time and token are written in one edit, like the delayed-alert state.
    suspend fun setWellnessSchedule(nextCheckAt: Long, token: String) {
        context.dataStore.edit { prefs ->
            prefs[wellnessNextCheckAtKey] = nextCheckAt
            prefs[wellnessTokenKey] = token
        }
    }

    // Same defaults as an unset schedule: 0L and "".
    suspend fun clearWellnessSchedule() {
        context.dataStore.edit { prefs ->
            prefs[wellnessNextCheckAtKey] = 0L
            prefs[wellnessTokenKey] = ""
        }
    }

    // A legacy log is moved into the file before each append, and getSecurityLog removes the
    // DataStore key only once the file holds the log, so an append never drops one unmoved.
    suspend fun appendSecurityLog(line: String) {
        // Called only for its side effect of moving a legacy log into the file; its return value
        // is discarded.
        getSecurityLog()
        // Errors are swallowed inside, so appending never throws to the caller.
        mirrorSecurityLog(line)
    }

    suspend fun clearSecurityLog() {
        // Empties the file first, then drops the DataStore copy and sets the migrated flag.
        // Without the second step, the next getSecurityLog would find a blank file and pull the
        // legacy log back in.
        clearMirroredSecurityLog()
        cleanupLegacySecurityLogKey()
    }

    suspend fun setIntruderLastCapturedFailedCount(value: Int) {
        context.dataStore.edit { prefs ->
            prefs[intruderLastCapturedFailedCountKey] = value
        }
    }

    // data.map { }.first() takes one snapshot and completes rather than observing changes; it
    // suspends until DataStore has loaded. The other getters below read a single key the same way,
    // falling back to 0, 0L, false or "".
    suspend fun getIntruderLastCapturedFailedCount(): Int {
        return context.dataStore.data.map { prefs ->
            prefs[intruderLastCapturedFailedCountKey] ?: 0
        }.first()
    }

    suspend fun clearIntruderLastCapturedFailedCount() {
        context.dataStore.edit { prefs ->
            prefs[intruderLastCapturedFailedCountKey] = 0
        }
    }

    suspend fun setIntruderPendingCaptureAttempts(value: Int) {
        context.dataStore.edit { prefs ->
            prefs[intruderPendingCaptureAttemptsKey] = value
        }
    }

    suspend fun getIntruderPendingCaptureAttempts(): Int {
        return context.dataStore.data.map { prefs ->
            prefs[intruderPendingCaptureAttemptsKey] ?: 0
        }.first()
    }

    suspend fun clearIntruderPendingCaptureAttempts() {
        context.dataStore.edit { prefs ->
            prefs[intruderPendingCaptureAttemptsKey] = 0
        }
    }

    // recordedAt defaults to the wall-clock time of the call; status and time share one edit so
    // they always describe the same event.
    suspend fun setIntruderLastLockscreenStatus(value: String, recordedAt: Long = System.currentTimeMillis()) {
        context.dataStore.edit { prefs ->
            prefs[intruderLastLockscreenStatusKey] = value
            prefs[intruderLastLockscreenStatusAtKey] = recordedAt
        }
    }

    // Returns "" when nothing was recorded, not INTRUDER_LOCKSCREEN_STATUS_UNKNOWN, so callers
    // comparing against the constants must handle "" separately.
    suspend fun getIntruderLastLockscreenStatus(): String {
        return context.dataStore.data.map { prefs ->
            prefs[intruderLastLockscreenStatusKey].orEmpty()
        }.first()
    }

    suspend fun getIntruderLastLockscreenStatusAt(): Long {
        return context.dataStore.data.map { prefs ->
            prefs[intruderLastLockscreenStatusAtKey] ?: 0L
        }.first()
    }

    suspend fun isAntiTheftEnabled(): Boolean {
        return context.dataStore.data.map { prefs ->
            prefs[antiTheftEnabledKey] ?: false
        }.first()
    }

    suspend fun getAntiTheftPhoneNumber(): String {
        return context.dataStore.data.map { prefs ->
            prefs[antiTheftPhoneKey].orEmpty()
        }.first()
    }

    suspend fun getAntiTheftLastSimFingerprint(): String {
        return context.dataStore.data.map { prefs ->
            prefs[antiTheftLastSimFingerprintKey].orEmpty()
        }.first()
    }

    suspend fun getAntiTheftLastAlarmFingerprint(): String {
        return context.dataStore.data.map { prefs ->
            prefs[antiTheftLastAlarmFingerprintKey].orEmpty()
        }.first()
    }

    suspend fun getAntiTheftMessageTemplate(): String {
        return context.dataStore.data.map { prefs ->
            prefs[antiTheftMessageTemplateKey].orEmpty()
        }.first()
    }

    suspend fun isSmsLocationCommandEnabled(): Boolean {
        return context.dataStore.data.map { prefs ->
            prefs[smsLocationCommandEnabledKey] ?: false
        }.first()
    }

    suspend fun getSmsLocationCommandKeyword(): String {
        return context.dataStore.data.map { prefs ->
            prefs[smsLocationCommandKeywordKey].orEmpty()
        }.first()
    }

    suspend fun getSmsLocationCommandReplyTemplate(): String {
        return context.dataStore.data.map { prefs ->
            prefs[smsLocationCommandReplyTemplateKey].orEmpty()
        }.first()
    }

    // A non-blank file always takes precedence, and the legacy key is then only read if the file
    // is blank. Any failure reading the legacy key is treated as "no legacy log". After moving the
    // log, the file is read back, so the result reflects any trimming. If the write failed, the
    // legacy key is kept for the next call and the result is "".
    suspend fun getSecurityLog(): String {
        // readSecurityLogFile returns "" for a missing or unreadable file and trims it first if it
        // is over the byte limit.
        val fileLog = readSecurityLogFile()
        if (fileLog.isNotBlank()) {
            // Runs on every read of a non-blank file; after migration the edit changes nothing
            // unless legacy text has reappeared under the key.
            cleanupLegacySecurityLogKey()
            return fileLog
        }

        // Older versions kept the log inside DataStore; move it into the file once.
        val legacyLog = runCatching {
            context.dataStore.data.map { prefs ->
                prefs[securityLogKey].orEmpty()
            }.first()
        }.getOrDefault("")

        // A blank legacy value returns early without setting the migrated flag, so each later call
        // repeats this DataStore read.
        if (legacyLog.isBlank()) {
            return ""
        }

        if (overwriteSecurityLogFile(legacyLog)) {
            cleanupLegacySecurityLogKey()
        }
        return readSecurityLogFile()
    }

    // Each entry is followed by a blank line; trimSecurityLogFile splits on that "\n\n", so a line
    // that itself contains a blank line counts as several entries there. Logcat, the directory,
    // the write and the trim all run inside runCatching, and any failure ends the attempt
    // silently.
    private fun mirrorSecurityLog(line: String) {
        runCatching {
            Log.d(SECURITY_LOG_TAG, line)
            val file = securityLogFile()
            file.parentFile?.mkdirs()
            // Kotlin's appendText uses UTF-8 by default, matching the UTF-8 byte counts used for
            // the size limit.
            file.appendText("$line\n\n")
            trimSecurityLogFile(file)
        }
    }

    // Writes an empty file instead of deleting it; readSecurityLogFile returns "" for empty and
    // missing files alike.
    private fun clearMirroredSecurityLog() {
        runCatching {
            val file = securityLogFile()
            file.parentFile?.mkdirs()
            file.writeText("")
        }
    }

    // Writes only while legacy text exists or the migrated flag is unset. Failures are swallowed
    // so that a DataStore error cannot abort a log read or clear.
    private suspend fun cleanupLegacySecurityLogKey() {
        runCatching {
            context.dataStore.edit { prefs ->
                val hasLegacyLog = !prefs[securityLogKey].isNullOrBlank()
                val alreadyMigrated = prefs[securityLogMigratedKey] ?: false
                if (hasLegacyLog || !alreadyMigrated) {
                    prefs.remove(securityLogKey)
                    prefs[securityLogMigratedKey] = true
                }
            }
        }
    }

    // True only if both the write and the trim finish without throwing; getSecurityLog removes the
    // legacy key only on true.
    private fun overwriteSecurityLogFile(content: String): Boolean {
        return runCatching {
            val file = securityLogFile()
            file.parentFile?.mkdirs()
            file.writeText(content)
            trimSecurityLogFile(file)
        }.isSuccess
    }

    private fun readSecurityLogFile(): String {
        return runCatching {
            val file = securityLogFile()
            if (!file.exists()) {
                ""
            } else {
                val content = file.readText()
                // Measures UTF-8 bytes, not characters, because the limit is in bytes. For
                // example, 100,000 three-byte characters make 300,000 bytes, which is over
                // 262,144, so the file is trimmed even though it holds fewer characters than that.
                if (content.toByteArray(Charsets.UTF_8).size > SECURITY_LOG_MAX_BYTES) {
                    trimSecurityLogFile(file)
                    // Re-read so the caller gets the trimmed text, not the oversized text read
                    // above.
                    file.readText()
                } else {
                    content
                }
            }
        }.getOrDefault("")
    }

    // Read and write errors propagate to the caller; mirrorSecurityLog, overwriteSecurityLogFile
    // and readSecurityLogFile each catch them.
    @Throws(IOException::class)
    private fun trimSecurityLogFile(file: File) {
        // file.length() counts bytes, so this check agrees with the UTF-8 limit. The 400-entry cap
        // below applies only once the byte limit is exceeded: a 200 KB file with 1,000 entries
        // stays as it is.
        if (!file.exists() || file.length() <= SECURITY_LOG_MAX_BYTES) {
            return
        }

        // Keep the newest entries, dropping the oldest until the file fits the size limit.
        val entries = file.readText()
            .replace("\r\n", "\n")
            .split("\n\n")
            .filter { it.isNotBlank() }
            .takeLast(SECURITY_LOG_MAX_ENTRIES)
            .toMutableList()

        // Drops the oldest entry each pass until the rest fit. Example: 400 entries of 1,000 bytes
        // joined by two-byte separators need 1,002n - 2 bytes; the largest n within 262,144 is
        // 261, so 139 are removed.
        while (entries.isNotEmpty()) {
            val content = entries.joinToString("\n\n").trim()
            if (content.toByteArray(Charsets.UTF_8).size <= SECURITY_LOG_MAX_BYTES) {
                // The trailing "\n\n" keeps the blank-line separator, so the next appended line
                // starts its own entry.
                file.writeText(if (content.isBlank()) "" else "$content\n\n")
                return
            }
            entries.removeAt(0)
        }

        // Reached only when even the newest single entry exceeds the byte limit, so the file is
        // emptied entirely.
        file.writeText("")
    }

    private fun securityLogFile(): File {
        // filesDir is app-private internal storage. Writers create the PanicButton folder with
        // mkdirs before writing, and readers check exists() first.
        val folder = File(context.filesDir, "PanicButton")
        return File(folder, SECURITY_LOG_FILE)
    }

    companion object {
        private const val SECURITY_LOG_TAG = "PanicSecurity"
        private const val SECURITY_LOG_FILE = "security_log.txt"
        /**
         * Applied only inside trimSecurityLogFile, after takeLast; appends alone never enforce it.
         */
        private const val SECURITY_LOG_MAX_ENTRIES = 400
        /**
         * 256 * 1024 = 262,144 bytes, compared against UTF-8 byte counts and file.length().
         */
        private const val SECURITY_LOG_MAX_BYTES = 256 * 1024
        /**
         * Public values for the status saved by setIntruderLastLockscreenStatus; the getter
         * returns "" when unset, which matches none of them.
         */
        const val INTRUDER_LOCKSCREEN_STATUS_UNKNOWN = "unknown"
        const val INTRUDER_LOCKSCREEN_STATUS_LOCKSCREEN_SUCCESS = "lockscreen_success"
        const val INTRUDER_LOCKSCREEN_STATUS_CAPTURE_AFTER_UNLOCK = "capture_after_unlock"
        const val INTRUDER_LOCKSCREEN_STATUS_CAPTURE_FAILED = "capture_failed"
        const val INTRUDER_LOCKSCREEN_STATUS_WINDOW_KILLED = "window_killed"
        const val INTRUDER_LOCKSCREEN_STATUS_OVERLAY_DENIED = "overlay_denied"
    }
}
