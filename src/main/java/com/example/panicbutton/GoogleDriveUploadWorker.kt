/*
 * Uploads a local file to a Google Drive folder in the background through WorkManager, waiting for
 * a network connection. Callers use enqueue, which packs the file path, account, folder, optional
 * child folder name, upsert flag and log label into the request's input Data under the companion
 * keys. doWork reads the same keys back, resolves the target folder through GoogleDriveHelper,
 * uploads or upserts the file, and records each outcome in AppPrefs' security log. Thrown errors
 * are retried with exponential backoff until a run-attempt limit is reached.
 */
package com.example.panicbutton

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class GoogleDriveUploadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val localPath = inputData.getString(KEY_LOCAL_FILE_PATH).orEmpty()
        val accountEmail = inputData.getString(KEY_ACCOUNT_EMAIL).orEmpty()
        val parentFolderId = inputData.getString(KEY_FOLDER_ID).orEmpty()
        val childFolderName = inputData.getString(KEY_CHILD_FOLDER_NAME).orEmpty()
        // Defaults to true, matching enqueue's default, so requests without the flag replace the
        // same-named file.
        val upsertByName = inputData.getBoolean(KEY_UPSERT_BY_NAME, true)
        val logLabel = inputData.getString(KEY_LOG_LABEL).orEmpty()
        val prefs = AppPrefs(applicationContext)

        // Returns failure rather than retry, because missing input data will not appear on a later
        // attempt.
        if (localPath.isBlank() || accountEmail.isBlank() || parentFolderId.isBlank()) {
            prefs.appendSecurityLog("[${now()}] Черга Google Drive пропущена: не вистачає даних для ${logLabel}")
            return Result.failure()
        }

        val localFile = File(localPath)
        // A file deleted before the worker runs ends as success, so WorkManager neither retries
        // nor reports a failure.
        if (!localFile.exists()) {
            prefs.appendSecurityLog("[${now()}] Черга Google Drive скасована: файл уже відсутній для ${logLabel}")
            return Result.success()
        }

        return try {
            // Upload into a child folder of the given parent when one is requested.
            val folderId = if (childFolderName.isBlank()) {
                parentFolderId
            } else {
                // The child folder is resolved on every run, so a retry after a partial failure
                // goes through ensureChildFolder again.
                GoogleDriveHelper.ensureChildFolder(
                    context = applicationContext,
                    accountEmail = accountEmail,
                    parentFolderId = parentFolderId,
                    folderName = childFolderName
                )
            }

            if (upsertByName) {
                GoogleDriveHelper.upsertLocalFileByName(
                    context = applicationContext,
                    accountEmail = accountEmail,
                    folderId = folderId,
                    localFile = localFile
                )
            } else {
                GoogleDriveHelper.uploadLocalFile(
                    context = applicationContext,
                    accountEmail = accountEmail,
                    folderId = folderId,
                    localFile = localFile
                )
            }

            prefs.appendSecurityLog("[${now()}] Черга Google Drive: файл дозавантажено успішно${formatLabel(logLabel)}")
            Result.success()
        } catch (t: Throwable) {
            prefs.appendSecurityLog(
                "[${now()}] Черга Google Drive: помилка повторного завантаження${formatLabel(logLabel)} error=${t.javaClass.simpleName}"
            )
            // runAttemptCount starts at 0, so runs 0 through 9 ask for a retry and the eleventh
            // failing run (count 10) gives up with failure.
            if (runAttemptCount < 10) Result.retry() else Result.failure()
        }
    }

    /**
     * For example, "backup" becomes " (backup)" and a blank label adds nothing to the log line.
     */
    private fun formatLabel(label: String): String {
        return if (label.isBlank()) "" else " ($label)"
    }

    /**
     * Uses the device's default locale and time zone, so log timestamps follow local time.
     */
    private fun now(): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
    }

    companion object {
        private const val KEY_LOCAL_FILE_PATH = "local_file_path"
        private const val KEY_ACCOUNT_EMAIL = "account_email"
        private const val KEY_FOLDER_ID = "folder_id"
        private const val KEY_CHILD_FOLDER_NAME = "child_folder_name"
        private const val KEY_UPSERT_BY_NAME = "upsert_by_name"
        private const val KEY_LOG_LABEL = "log_label"

        fun enqueue(
            context: Context,
            localFile: File,
            accountEmail: String,
            folderId: String,
            childFolderName: String = "",
            upsertByName: Boolean = true,
            logLabel: String = ""
        ) {
            // Drops the request silently, with no log entry; the file's existence is checked only
            // later, in doWork.
            if (accountEmail.isBlank() || folderId.isBlank()) return

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val uniqueWorkName = buildUniqueWorkName(
                localFilePath = localFile.absolutePath,
                folderId = folderId,
                childFolderName = childFolderName,
                upsertByName = upsertByName
            )
            // Backoff is exponential from a 30-second base; the tag lets all queued uploads be
            // queried or cancelled together.
            val request = OneTimeWorkRequest.Builder(GoogleDriveUploadWorker::class.java)
                .setConstraints(constraints)
                .setInputData(
                    Data.Builder()
                        .putString(KEY_LOCAL_FILE_PATH, localFile.absolutePath)
                        .putString(KEY_ACCOUNT_EMAIL, accountEmail)
                        .putString(KEY_FOLDER_ID, folderId)
                        .putString(KEY_CHILD_FOLDER_NAME, childFolderName)
                        .putBoolean(KEY_UPSERT_BY_NAME, upsertByName)
                        .putString(KEY_LOG_LABEL, logLabel)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag("gdrive_upload_queue")
                .build()

            // With KEEP, a new request is discarded while work with the same unique name is still
            // pending or running.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.KEEP, request)
        }

        private fun buildUniqueWorkName(
            localFilePath: String,
            folderId: String,
            childFolderName: String,
            upsertByName: Boolean
        ): String {
            // accountEmail and logLabel are not part of the key, so the same file, folder, child
            // name and flag count as one job for any account or label.
            val raw = "$localFilePath|$folderId|$childFolderName|$upsertByName"
            return "gdrive_upload_${raw.hashCode()}"
        }
    }
}
