package com.example.panicbutton

import android.accounts.Account
import android.accounts.AccountManager
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DriveStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DriveUploadTest {
    private val host = TestHost()
    private val drive = DriveStandIn()
    private val email = "user@example.com"
    private val recording = File(host.app.filesDir, "PanicButton/DelayedAlert/audio_1.m4a").apply {
        parentFile!!.mkdirs()
        writeText("перший запис")
    }

    init {
        System.setProperty("panicbutton.drive.url", drive.url)
    }

    @After
    fun stopDrive() = drive.stop()

    private fun signIn() {
        val account = Account(email, "com.google")
        shadowOf(AccountManager.get(host.app)).addAccount(account)
        AccountManager.get(host.app).setAuthToken(account, "oauth2:https://www.googleapis.com/auth/drive.file", "token-1")
    }

    // Queued as PanicService queues a chunk, then run by WorkManager once the network is there.
    private fun queueAndRun(childFolderName: String, upsertByName: Boolean) {
        GoogleDriveUploadWorker.enqueue(host.app, recording, email, "parent-folder", childFolderName, upsertByName, recording.name)
        val queued = host.work("gdrive_upload_queue").first { it.state == WorkInfo.State.ENQUEUED }
        WorkManagerTestInitHelper.getTestDriver(host.app)!!.setAllConstraintsMet(queued.id)
        host.waitUntil { host.work("gdrive_upload_queue").none { !it.state.isFinished } }
    }

    private fun runWorker(vararg input: Pair<String, Any?>): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<GoogleDriveUploadWorker>(host.app).setInputData(workDataOf(*input)).build().doWork()
    }

    @Test
    fun uploadCreatesChildFolderOnceAndReplacesByName() {
        signIn()
        queueAndRun("DelayedAlert", upsertByName = true)
        recording.writeText("другий запис")
        queueAndRun("DelayedAlert", upsertByName = true)

        val folder = drive.items.single { it.mimeType == "application/vnd.google-apps.folder" }
        assertEquals("DelayedAlert", folder.name)
        assertEquals(listOf("parent-folder"), folder.parents)
        val file = drive.items.single { it.parents == listOf(folder.id) }
        assertEquals("audio_1.m4a", file.name)
        assertEquals("другий запис", String(file.content))
        assertTrue(host.log().contains("файл дозавантажено успішно (audio_1.m4a)"))
    }

    @Test
    fun uploadWithoutUpsertAddsSecondFile() {
        signIn()
        queueAndRun("", upsertByName = false)
        queueAndRun("", upsertByName = false)
        assertEquals(2, drive.items.count { it.name == "audio_1.m4a" && it.parents == listOf("parent-folder") })
    }

    @Test
    fun rejectedUploadIsRetried() {
        // No account is signed in, so there is no token and the request is never authorized.
        val result = runWorker("local_file_path" to recording.path, "account_email" to email, "folder_id" to "parent-folder", "log_label" to "audio_1.m4a")
        assertEquals(ListenableWorker.Result.retry(), result)
        assertTrue(host.log(), host.log().contains("помилка повторного завантаження (audio_1.m4a) error="))
        assertTrue(drive.items.isEmpty())
    }

    @Test
    fun missingInputFailsAndMissingFileSucceeds() {
        signIn()
        assertEquals(ListenableWorker.Result.failure(), runWorker("local_file_path" to recording.path, "folder_id" to "f", "log_label" to "a"))
        assertEquals(ListenableWorker.Result.failure(), runWorker("local_file_path" to recording.path, "account_email" to email, "log_label" to "b"))
        assertEquals(ListenableWorker.Result.failure(), runWorker("account_email" to email, "folder_id" to "f", "log_label" to "c"))
        assertTrue(host.log().contains("не вистачає даних для a"))
        assertTrue(host.log().contains("не вистачає даних для c"))

        recording.delete()
        assertEquals(ListenableWorker.Result.success(), runWorker("local_file_path" to recording.path, "account_email" to email, "folder_id" to "f", "log_label" to "d"))
        assertTrue(host.log().contains("файл уже відсутній для d"))
        assertTrue(drive.items.isEmpty())
    }
}
