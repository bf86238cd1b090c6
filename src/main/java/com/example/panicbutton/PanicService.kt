package com.example.panicbutton

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The alarm itself: a foreground service that sends the startup SMS, records audio in chunks and
 * queues every finished chunk for Google Drive.
 */
class PanicService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // START, START_RECOVERY and STOP are handled one after another, so a STOP can't overtake a
    // START that is still setting up its recording.
    private val commandLock = Mutex()

    private var recordingJob: Job? = null
    private var recorder: MediaRecorder? = null
    private var currentChunk: File? = null
    private var upload = UploadTarget("", "", "")

    private data class UploadTarget(val accountEmail: String, val folderId: String, val childFolderName: String)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START, ACTION_START_RECOVERY -> {
                // A foreground service must call startForeground promptly after it is started.
                goForeground()
                // Recovery after boot never sends the startup SMS: the boot worker sends its own.
                val suppressSms = intent.action == ACTION_START_RECOVERY ||
                    intent.getBooleanExtra(EXTRA_SUPPRESS_STARTUP_SMS, false)
                val overrideFolderId = intent.getStringExtra(EXTRA_OVERRIDE_GOOGLE_FOLDER_ID).orEmpty()
                val subfolder = intent.getStringExtra(EXTRA_STORAGE_SUBFOLDER).orEmpty()
                scope.launch {
                    val settings = commandLock.withLock { startAlarm(overrideFolderId, subfolder) }
                    // Sent outside the lock, so waiting for a fix and the SMS report never holds up a STOP.
                    if (!suppressSms) sendStartupSms(settings)
                }
            }
            ACTION_STOP -> scope.launch { commandLock.withLock { stopAlarm() } }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        releaseRecorder()
        // The recording job is a child of this scope, so it ends here too.
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun startAlarm(overrideFolderId: String, subfolder: String): PanicSettings {
        val prefs = AppPrefs(applicationContext)
        val settings = prefs.settingsFlow.first()
        prefs.setAlarmActive(true)
        prefs.setServiceStatus("Тривога активна: йде аудіозапис")

        // A START while a recording runs keeps that recording and its upload target.
        if (recordingJob?.isActive != true) {
            upload = UploadTarget(
                accountEmail = settings.googleAccountEmail,
                folderId = overrideFolderId.ifBlank { settings.googleFolderId },
                childFolderName = subfolder
            )
            val folder = File(File(filesDir, "PanicButton"), subfolder.ifBlank { DEFAULT_STORAGE_FOLDER })
            val chunkMs = chunkMinutes(settings.chunkMinutes) * 60_000L
            // The first chunk starts here, so a STOP that follows at once still has a chunk to end.
            if (startChunkOrLog(folder, prefs)) {
                recordingJob = scope.launch { rotateChunks(folder, chunkMs, prefs) }
            }
        }

        return settings
    }

    private suspend fun stopAlarm() {
        // Joining first means no chunk can start after the one finished here.
        recordingJob?.cancelAndJoin()
        recordingJob = null
        finishChunk()
        val prefs = AppPrefs(applicationContext)
        prefs.setAlarmActive(false)
        prefs.setServiceStatus("Запис не йде")
        prefs.appendSecurityLog("[${now()}] Тривогу зупинено")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private suspend fun rotateChunks(folder: File, chunkMs: Long, prefs: AppPrefs) {
        while (currentCoroutineContext().isActive) {
            delay(chunkMs)
            finishChunk()
            if (!startChunkOrLog(folder, prefs)) return
        }
    }

    private suspend fun startChunkOrLog(folder: File, prefs: AppPrefs): Boolean {
        val started = runCatching { startChunk(folder) }
        started.exceptionOrNull()?.let {
            prefs.appendSecurityLog("[${now()}] Аудіозапис не вдалося почати: ${it.javaClass.simpleName}")
        }
        return started.isSuccess
    }

    private fun startChunk(folder: File) {
        folder.mkdirs()
        val file = File(folder, "audio_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.m4a")
        val newRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        try {
            newRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            newRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            newRecorder.setOutputFile(file.absolutePath)
            newRecorder.prepare()
            newRecorder.start()
        } catch (e: Exception) {
            newRecorder.release()
            throw e
        }
        synchronized(this) {
            recorder = newRecorder
            currentChunk = file
        }
    }

    // Ends the running chunk and queues it; the upload worker itself skips a file that is gone.
    private fun finishChunk() {
        val file = synchronized(this) {
            val chunk = currentChunk
            currentChunk = null
            releaseRecorder()
            chunk
        } ?: return
        GoogleDriveUploadWorker.enqueue(
            context = applicationContext,
            localFile = file,
            accountEmail = upload.accountEmail,
            folderId = upload.folderId,
            childFolderName = upload.childFolderName,
            logLabel = file.name
        )
    }

    private fun releaseRecorder() {
        val current = recorder ?: return
        recorder = null
        runCatching { current.stop() }
        runCatching { current.release() }
    }

    private suspend fun sendStartupSms(settings: PanicSettings) {
        val helper = LocationHelper(applicationContext)
        val location = helper.getCurrentLocationSafe() ?: helper.getLastKnownLocationSafe()
        val link = if (location != null) {
            "https://maps.google.com/?q=${location.latitude},${location.longitude}"
        } else {
            "координати недоступні"
        }
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val message = settings.messageTemplate.replace("{time}", time).replace("{map}", link)
        // A blank number comes back as target_phone_blank without sending, and is logged as such.
        val result = SmsSender(applicationContext).sendAndAwait(settings.contactNumber, message)
        AppPrefs(applicationContext).appendSecurityLog(
            """
            [${now()}] Panic startup SMS
            sent=${result.sent}
            result=${result.details}
            """.trimIndent()
        )
    }

    private fun goForeground() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Тривога", NotificationManager.IMPORTANCE_LOW)
        )
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Тривога активна")
            .setContentText("Йде аудіозапис, фрагменти надсилаються на Google Drive.")
            .setOngoing(true)
            .setContentIntent(openApp)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    companion object {
        const val ACTION_START = "com.example.panicbutton.START"
        const val ACTION_START_RECOVERY = "com.example.panicbutton.START_RECOVERY"
        const val ACTION_STOP = "com.example.panicbutton.STOP"
        const val EXTRA_SUPPRESS_STARTUP_SMS = "extra_suppress_startup_sms"
        const val EXTRA_OVERRIDE_GOOGLE_FOLDER_ID = "extra_override_google_folder_id"
        const val EXTRA_STORAGE_SUBFOLDER = "extra_storage_subfolder"

        private const val CHANNEL_ID = "panic_service_channel"
        private const val NOTIFICATION_ID = 7000
        private const val DEFAULT_STORAGE_FOLDER = "PanicAudio"

        // Stored as text: blank or not a number gives 2 minutes, below 1 gives 1.
        private fun chunkMinutes(value: String): Long = value.trim().toLongOrNull()?.coerceAtLeast(1L) ?: 2L
    }
}
