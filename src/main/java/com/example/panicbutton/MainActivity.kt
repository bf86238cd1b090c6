/*
 * Builds one scrolling column of captions, text fields, check boxes and buttons, fills it from
 * AppPrefs.settingsFlow and writes it back on save. Button handlers launch on the main scope, do
 * storage and scheduling inside io, then update the status or log text back on the main thread.
 * Alarm start and stop reach PanicService as intents. Delayed alerts are stored in prefs and
 * scheduled with SafetyCheckScheduler. Turning wellness checks on schedules the next one through
 * SafetyCheckActionReceiver. Cancelling the scope in onDestroy ends any pending work.
 */
package com.example.panicbutton

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.example.panicbutton.receiver.SafetyCheckActionReceiver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's one screen: the settings the jobs read, and the buttons that start them. Views are
 * built in code, so the screen needs no resources.
 */
class MainActivity : Activity() {

    /**
     * Runs on the main thread with a supervisor job, so one failing click handler does not cancel
     * the others.
     */
    private val scope = MainScope()
    private lateinit var prefs: AppPrefs
    /**
     * Must be assigned before any label, field, check or button call, since each of them adds its
     * view here.
     */
    private lateinit var root: LinearLayout

    private lateinit var contactNumber: EditText
    private lateinit var messageTemplate: EditText
    private lateinit var chunkMinutes: EditText
    private lateinit var googleAccountEmail: EditText
    private lateinit var googleFolderId: EditText
    private lateinit var delayedAlertPhone: EditText
    private lateinit var delayedAlertSendSms: CheckBox
    private lateinit var delayedAlertRecordAudio: CheckBox
    private lateinit var wellnessEnabled: CheckBox
    private lateinit var wellnessPhone: EditText
    private lateinit var wellnessIntervalHours: EditText
    private lateinit var rootModeEnabled: CheckBox
    private lateinit var delayMinutes: EditText
    private lateinit var statusView: TextView
    private lateinit var logView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = AppPrefs(applicationContext)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(root) })

        // Views appear on screen in the order of these calls.
        statusView = label("")
        contactNumber = field("Номер для SMS тривоги", InputType.TYPE_CLASS_PHONE)
        messageTemplate = field("Текст SMS ({time}, {map})")
        chunkMinutes = field("Тривалість фрагмента запису, хв", InputType.TYPE_CLASS_NUMBER)
        googleAccountEmail = field("Google акаунт (e-mail)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        googleFolderId = field("ID папки Google Drive")
        delayedAlertPhone = field("Номер для відкладеної тривоги", InputType.TYPE_CLASS_PHONE)
        delayedAlertSendSms = check("Відкладена тривога: надіслати SMS")
        delayedAlertRecordAudio = check("Відкладена тривога: записати аудіо")
        wellnessEnabled = check("Перевірки самопочуття")
        wellnessPhone = field("Номер для перевірок самопочуття", InputType.TYPE_CLASS_PHONE)
        wellnessIntervalHours = field("Інтервал перевірок, год", InputType.TYPE_CLASS_NUMBER)
        rootModeEnabled = check("Root-режим")
        button("Зберегти") { save() }
        button("Почати тривогу") { sendToService(PanicService.ACTION_START) }
        button("Зупинити тривогу") { sendToService(PanicService.ACTION_STOP) }
        // This field is never stored in prefs, so it starts empty on every launch.
        delayMinutes = field("Відкласти тривогу на, хв", InputType.TYPE_CLASS_NUMBER)
        button("Відкласти тривогу") { startDelayedAlert() }
        button("Скасувати відкладену тривогу") { cancelDelayedAlert() }
        // The log is cleared off the main thread, then reread and shown.
        button("Очистити журнал") { scope.launch { io { prefs.clearSecurityLog() }; refreshLog() } }
        logView = label("")

        // Only the first emission is used, so later settings changes never overwrite what the user
        // is typing.
        scope.launch { fillForm(prefs.settingsFlow.first()) }
        // Keeps collecting while the activity lives; a blank stored status shows the PanicSettings
        // default.
        scope.launch { prefs.settingsFlow.collect { statusView.text = "Стан: ${it.serviceStatus.ifBlank { PanicSettings().serviceStatus }}" } }

        // Skipped when the activity is recreated from saved state, such as after a rotation.
        if (savedInstanceState == null) {
            askPermissions()
        }
        // Started by RootManager after an unlock: the alarm goes on without a new startup SMS.
        if (intent?.getBooleanExtra(RootManager.EXTRA_ROOT_AUTO_RESUME, false) == true) {
            SafetyCheckActionReceiver.resumePanic(applicationContext)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the log whenever the screen comes back, picking up entries the service or
        // workers added in the meantime.
        scope.launch { refreshLog() }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    // A text never saved (blank) shows the default that PanicSettings gives it.
    private fun fillForm(settings: PanicSettings) {
        val defaults = PanicSettings()
        contactNumber.setText(settings.contactNumber.ifBlank { defaults.contactNumber })
        messageTemplate.setText(settings.messageTemplate.ifBlank { defaults.messageTemplate })
        chunkMinutes.setText(settings.chunkMinutes.ifBlank { defaults.chunkMinutes })
        googleAccountEmail.setText(settings.googleAccountEmail.ifBlank { defaults.googleAccountEmail })
        googleFolderId.setText(settings.googleFolderId.ifBlank { defaults.googleFolderId })
        delayedAlertPhone.setText(settings.delayedAlertPhone.ifBlank { defaults.delayedAlertPhone })
        // Check boxes take the stored booleans as they are, with no default fallback.
        delayedAlertSendSms.isChecked = settings.delayedAlertSendSms
        delayedAlertRecordAudio.isChecked = settings.delayedAlertRecordAudio
        wellnessEnabled.isChecked = settings.wellnessEnabled
        wellnessPhone.setText(settings.wellnessPhone.ifBlank { defaults.wellnessPhone })
        wellnessIntervalHours.setText(settings.wellnessIntervalHours.ifBlank { defaults.wellnessIntervalHours })
        rootModeEnabled.isChecked = settings.rootModeEnabled
    }

    // The stored settings are read again here, so fields outside the form keep their values.
    private fun save() = scope.launch {
        val loaded = prefs.settingsFlow.first()
        // Every text except the message template is trimmed, so spaces and line breaks the user
        // put into the template are kept.
        val updated = loaded.copy(
            contactNumber = contactNumber.text.toString().trim(),
            messageTemplate = messageTemplate.text.toString(),
            chunkMinutes = chunkMinutes.text.toString().trim(),
            googleAccountEmail = googleAccountEmail.text.toString().trim(),
            googleFolderId = googleFolderId.text.toString().trim(),
            delayedAlertPhone = delayedAlertPhone.text.toString().trim(),
            delayedAlertSendSms = delayedAlertSendSms.isChecked,
            delayedAlertRecordAudio = delayedAlertRecordAudio.isChecked,
            wellnessEnabled = wellnessEnabled.isChecked,
            wellnessPhone = wellnessPhone.text.toString().trim(),
            wellnessIntervalHours = wellnessIntervalHours.text.toString().trim(),
            rootModeEnabled = rootModeEnabled.isChecked
        )
        io {
            prefs.save(updated)
            // Acts only on a change of the flag: turning it on schedules the next check and
            // turning it off clears the schedule. Saving with the flag unchanged leaves the
            // schedule alone.
            if (updated.wellnessEnabled && !loaded.wellnessEnabled) {
                SafetyCheckActionReceiver.scheduleNextWellnessCheck(applicationContext, prefs)
            } else if (!updated.wellnessEnabled && loaded.wellnessEnabled) {
                prefs.clearWellnessSchedule()
            }
        }
        // Runs back on the main thread after the disk work above has finished.
        statusView.text = "Налаштування збережено"
    }

    private fun startDelayedAlert() = scope.launch {
        // Text that is not a whole number, or is below 1, gives null. For example "abc", "0" or
        // "-3" lead to the prompt, and "15" gives 15.
        val minutes = delayMinutes.text.toString().trim().toLongOrNull()?.takeIf { it >= 1L }
        if (minutes == null) {
            statusView.text = "Вкажіть, через скільки хвилин спрацює тривога"
            return@launch
        }
        // For example 15 minutes gives now + 900000 ms.
        val triggerAt = System.currentTimeMillis() + minutes * 60_000L
        // A new random value for each request; the same value is stored in prefs and passed to the
        // scheduler.
        val token = UUID.randomUUID().toString()
        io {
            // The state is stored before the work is scheduled.
            prefs.setDelayedAlertState(true, triggerAt, token)
            SafetyCheckScheduler.scheduleInitial(applicationContext, "delayed", triggerAt, token)
            prefs.appendSecurityLog("[${now()}] Відкладену тривогу заплановано через $minutes хв")
        }
        refreshLog()
    }

    private fun cancelDelayedAlert() = scope.launch {
        io {
            // Clears the stored state and cancels the scheduled work.
            prefs.clearDelayedAlertState()
            SafetyCheckScheduler.cancelDelayedAlert(applicationContext)
            prefs.appendSecurityLog("[${now()}] Відкладену тривогу скасовано")
        }
        refreshLog()
    }

    private fun sendToService(action: String) {
        val intent = Intent(this, PanicService::class.java).setAction(action)
        // STOP goes through startService because the service does not call startForeground for
        // STOP, and startForegroundService would require it to. Both start actions call it at
        // once.
        if (action == PanicService.ACTION_STOP) startService(intent) else ContextCompat.startForegroundService(this, intent)
    }

    private suspend fun refreshLog() {
        // A blank log shows the placeholder text.
        logView.text = io { prefs.getSecurityLog() }.ifBlank { "Журнал порожній" }
    }

    // DataStore runs an edit's transform in the caller's context. Off the main thread an edit
    // never waits behind the UI, and the UI never waits for the disk.
    private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    /**
     * Asks only for the permissions not yet granted and shows no dialog when all are granted.
     */
    private fun askPermissions() {
        val wanted = mutableListOf(
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // POST_NOTIFICATIONS exists as a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wanted += Manifest.permission.POST_NOTIFICATIONS
        }
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            requestPermissions(missing.toTypedArray(), 1)
        }
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale is.
     */
    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    private fun label(text: String) = TextView(this).also {
        it.text = text
        root.addView(it)
    }

    // The caption stays above the field, as a hint disappears once the field holds a value.
    private fun field(caption: String, inputType: Int = InputType.TYPE_CLASS_TEXT): EditText {
        // The caption is added before the field, so it sits above it.
        label(caption)
        return EditText(this).also {
            it.inputType = inputType
            root.addView(it)
        }
    }

    private fun check(text: String) = CheckBox(this).also {
        it.text = text
        root.addView(it)
    }

    private fun button(text: String, onClick: () -> Unit) = Button(this).also {
        it.text = text
        it.setOnClickListener { onClick() }
        root.addView(it)
    }
}
