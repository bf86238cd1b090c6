/*
 * Searches, creates and uploads files in a Google Drive folder through the Drive v3 REST
 * endpoints, signing each request with an OAuth token from the Android account manager. Every
 * public method fetches a token first. ensureChildFolder and upsertLocalFileByName then build a
 * Drive search with quote and run it through findFirstId, reusing the first match or creating the
 * item. All traffic goes through request, which adds the bearer header, sends an optional
 * fixed-length body and returns the response text or throws. Nothing is kept between calls; a 401
 * drops the cached token, so the next call fetches a fresh one.
 */
package com.example.panicbutton

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.util.UUID

/**
 * Google Drive REST API v3 over plain HttpURLConnection, so no Play services are needed. Every
 * HTTP error or missing token throws, and the upload worker logs it and retries.
 */
object GoogleDriveHelper {
    private const val FOLDER_MIME = "application/vnd.google-apps.folder"
    private const val ACCOUNT_TYPE = "com.google"
    /**
     * The "oauth2:" prefix makes AccountManager treat the rest as an OAuth scope for a Google
     * account; drive.file limits access to files this app created or opened.
     */
    private const val DRIVE_SCOPE = "oauth2:https://www.googleapis.com/auth/drive.file"

    // One setting points the API root elsewhere, so tests and runs can use a server on this machine.
    private fun apiRoot(): String =
        System.getProperty("panicbutton.drive.url", "https://www.googleapis.com").trimEnd('/')

    /**
     * Returns the id of the first non-trashed folder named folderName directly under
     * parentFolderId, or creates one and returns the new id. When several folders share the name,
     * whichever the search lists first wins.
     */
    fun ensureChildFolder(context: Context, accountEmail: String, parentFolderId: String, folderName: String): String {
        val token = token(context, accountEmail)
        val query = "name = '${quote(folderName)}' and '${quote(parentFolderId)}' in parents" +
            " and mimeType = '$FOLDER_MIME' and trashed = false"
        // The return inside let leaves the whole function, so the create path below runs only when
        // the search found nothing.
        findFirstId(context, token, query)?.let { return it }

        val metadata = JSONObject()
            .put("name", folderName)
            .put("mimeType", FOLDER_MIME)
            .put("parents", JSONArray().put(parentFolderId))
        // fields=id trims the response to an object holding only the id, which is read on the next
        // line.
        val response = request(context, token, "POST", "/drive/v3/files?fields=id", "application/json; charset=UTF-8",
            metadata.toString().toByteArray(Charsets.UTF_8))
        return JSONObject(response).getString("id")
    }

    /**
     * When a file with this name is already in the folder, its content is replaced and its name
     * and parents stay as they are. Otherwise a new file is created, so a second upload of the
     * same name updates the file rather than adding another.
     */
    fun upsertLocalFileByName(context: Context, accountEmail: String, folderId: String, localFile: File) {
        val token = token(context, accountEmail)
        val query = "name = '${quote(localFile.name)}' and '${quote(folderId)}' in parents and trashed = false"
        val existingId = findFirstId(context, token, query)
        if (existingId == null) {
            createFile(context, token, folderId, localFile)
            return
        }
        // HttpURLConnection has no PATCH, so the method goes in the override header Google accepts.
        request(context, token, "POST", "/upload/drive/v3/files/$existingId?uploadType=media&fields=id",
            mimeTypeOf(localFile), localFile.readBytes(), mapOf("X-HTTP-Method-Override" to "PATCH"))
    }

    /**
     * Never searches first, so uploading the same name twice leaves two Drive files with that
     * name.
     */
    fun uploadLocalFile(context: Context, accountEmail: String, folderId: String, localFile: File) {
        createFile(context, token(context, accountEmail), folderId, localFile)
    }

    /**
     * Sends one multipart/related request: a JSON metadata part with name and parent, then the raw
     * file bytes, closed by the boundary with a trailing "--". The random UUID boundary is
     * unlikely to occur inside the file bytes. The whole file is read into memory.
     */
    private fun createFile(context: Context, token: String, folderId: String, localFile: File) {
        val boundary = "panic_${UUID.randomUUID()}"
        val metadata = JSONObject()
            .put("name", localFile.name)
            .put("parents", JSONArray().put(folderId))
        val body = ByteArrayOutputStream().apply {
            write("--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$metadata\r\n".toByteArray(Charsets.UTF_8))
            write("--$boundary\r\nContent-Type: ${mimeTypeOf(localFile)}\r\n\r\n".toByteArray(Charsets.UTF_8))
            write(localFile.readBytes())
            write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        }.toByteArray()
        request(context, token, "POST", "/upload/drive/v3/files?uploadType=multipart&fields=id",
            "multipart/related; boundary=$boundary", body)
    }

    /**
     * Returns null both when the response has no "files" array and when the array is empty.
     * spaces=drive keeps the app data folder out of the search.
     */
    private fun findFirstId(context: Context, token: String, query: String): String? {
        val q = URLEncoder.encode(query, "UTF-8")
        val response = request(context, token, "GET", "/drive/v3/files?q=$q&fields=files(id,name)&spaces=drive", null, null)
        val files = JSONObject(response).optJSONArray("files") ?: return null
        return if (files.length() == 0) null else files.getJSONObject(0).getString("id")
    }

    /**
     * blockingGetAuthToken blocks, so this must run off the main thread. With notifyAuthFailure
     * true, a token that needs the user's consent posts a notification and returns null, which
     * becomes the no_auth_token error.
     */
    private fun token(context: Context, accountEmail: String): String {
        val account = Account(accountEmail, ACCOUNT_TYPE)
        return AccountManager.get(context).blockingGetAuthToken(account, DRIVE_SCOPE, true)
            ?: throw IOException("no_auth_token")
    }

    private fun request(
        context: Context,
        token: String,
        method: String,
        path: String,
        contentType: String?,
        body: ByteArray?,
        headers: Map<String, String> = emptyMap()
    ): String {
        val connection = URL(apiRoot() + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 30_000
            connection.readTimeout = 60_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                // A fixed length sends a Content-Length header and streams the bytes instead of
                // buffering them or using chunked encoding.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            // Reading responseCode is what sends the request and waits for the status line.
            val code = connection.responseCode
            if (code !in 200..299) {
                // An expired token is dropped, so the worker's retry asks the account for a new one.
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token)
                }
                throw IOException("drive_http_$code")
            }
            // The whole response body is read and decoded as UTF-8 text for the callers' JSON
            // parsing.
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            // Runs on success and on every throw above, so no connection is left open.
            connection.disconnect()
        }
    }

    // Drive query strings are quoted with ', so backslashes and quotes in names are escaped.
    private fun quote(value: String): String = value.replace("\\", "\\\\").replace("'", "\\'")

    /**
     * A name whose extension the JDK table does not know falls back to application/octet-stream.
     */
    private fun mimeTypeOf(file: File): String =
        URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
}
