/*
 * Keeps downloaded SQLite snapshots of a shop database in the app's private files directory, one
 * file per designation. downloadAndReplace runs downloadOnce up to three times with growing
 * pauses, retrying only "network" and "server" errors. Each attempt posts the designation to the
 * backup server, streams the body into a .tmp sibling, checks the SQLite header, moves it over the
 * final file, then asks a second endpoint for the last sync time. snapshotFile derives every path,
 * so deleteSnapshot and hasValidSnapshot act on the same files the download writes.
 */
package com.welmenix.manager26.data.local

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ShopSnapshotStore(private val context: Context) {
    /**
     * The long read timeout allows the whole database to stream through one response; the
     * backup-info request shares this client.
     */
    private val downloadClient = OkHttpClient.Builder()
        .connectTimeout(45, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * The getter calls mkdirs on every access, so the directory is recreated if it was removed.
     */
    private val snapshotsDir: File
        get() = File(context.filesDir, "shop_snapshots").apply { mkdirs() }

    fun snapshotFile(designation: String): File {
        // Example: " Main Shop!" becomes "main_shop_", giving shop_main_shop_.db; a blank
        // designation becomes "shop". Designations such as "a.b" and "a b" map to the same file.
        val safe = designation.trim().lowercase().replace(Regex("[^a-z0-9_-]"), "_").ifBlank { "shop" }
        return File(snapshotsDir, "shop_$safe.db")
    }

    fun hasValidSnapshot(designation: String): Boolean {
        val f = snapshotFile(designation)
        // A file counts only with at least 512 bytes and the SQLite header; leftover .tmp files
        // are never checked here.
        return f.isFile && f.length() >= 512 && isSqliteFile(f)
    }

    /**
     * The Boolean is the value of the last delete, that of the .old file.
     */
    suspend fun deleteSnapshot(designation: String): Boolean = withContext(Dispatchers.IO) {
        val f = snapshotFile(designation)
        val tmp = File(f.parent, f.name + ".tmp")
        val old = File(f.parent, f.name + ".old")
        f.delete()
        tmp.delete()
        old.delete()
    }

    suspend fun downloadAndReplace(designation: String): SnapshotDownloadResult =
        withContext(Dispatchers.IO) {
            val db = designation.trim()
            // A blank designation fails before any request and is not retried.
            if (db.isEmpty()) return@withContext SnapshotDownloadResult.Error("empty")
            var lastError: SnapshotDownloadResult = SnapshotDownloadResult.Error("network")
            repeat(MAX_ATTEMPTS) { attempt ->
                when (val r = downloadOnce(db)) {
                    is SnapshotDownloadResult.Success -> return@withContext r
                    is SnapshotDownloadResult.Error -> {
                        lastError = r
                        val retry = shouldRetryDownload(r.message)
                        // Example: failures on attempts 0 and 1 pause 1500 ms, then 3000 ms; a
                        // failure on attempt 2 is returned directly.
                        if (!retry || attempt == MAX_ATTEMPTS - 1) {
                            return@withContext r
                        }
                        // Linear backoff between attempts
                        delay(RETRY_DELAY_MS * (attempt + 1))
                    }
                }
            }
            lastError
        }

    internal fun shouldRetryDownload(message: String): Boolean =
        message == "network" || message == "server"

    /**
     * Blocks on network and disk; downloadAndReplace supplies the IO dispatcher.
     */
    internal fun downloadOnce(designation: String): SnapshotDownloadResult {
        val finalFile = snapshotFile(designation)
        val tmp = File(finalFile.parent, finalFile.name + ".tmp")
        val old = File(finalFile.parent, finalFile.name + ".old")
        tmp.delete()
        old.delete()
        // The JVM property backup.api.base points runs and tests at another server.
        val base = System.getProperty("backup.api.base", "https://backup-server.example").trimEnd('/')
        val body = JSONObject().put("db_designation", designation)
            .toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = Request.Builder()
            .url("$base/api/mobile/backup-download")
            .post(body)
            .header("Accept", "application/octet-stream")
            .build()
        return try {
            downloadClient.newCall(req).execute().use { response ->
                if (!response.isSuccessful) {
                    // Only "server" is retryable, so 404 and 429 end the retry loop at once.
                    return SnapshotDownloadResult.Error(
                        when (response.code) {
                            404 -> "not_found"
                            429 -> "rate_limited"
                            else -> "server"
                        }
                    )
                }
                val resBody = response.body ?: return SnapshotDownloadResult.Error("server")
                FileOutputStream(tmp).use { out ->
                    resBody.byteStream().use { it.copyTo(out) }
                }
            }
            // The header is checked after the response is closed; an invalid body never replaces
            // an existing snapshot.
            if (!isSqliteFile(tmp)) {
                tmp.delete()
                return SnapshotDownloadResult.Error("invalid_db")
            }
            if (finalFile.exists()) {
                finalFile.delete()
            }
            // If the rename fails, the file is copied and the temporary file removed.
            if (!tmp.renameTo(finalFile)) {
                tmp.copyTo(finalFile, overwrite = true)
                tmp.delete()
            }
            old.delete()
            // A failed info lookup gives a null timestamp but still counts as success.
            val iso = fetchBackupInfoIso(designation, base)
            val size = finalFile.length()
            val sha = sha256File(finalFile)
            SnapshotDownloadResult.Success(iso, size, sha)
        } catch (_: IOException) {
            tmp.delete()
            SnapshotDownloadResult.Error("network")
        } catch (_: Exception) {
            tmp.delete()
            SnapshotDownloadResult.Error("server")
        }
    }

    private fun fetchBackupInfoIso(designation: String, base: String): String? {
        val body = JSONObject().put("db_designation", designation)
            .toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = Request.Builder()
            .url("$base/api/mobile/backup-info")
            .post(body)
            .build()
        return runCatching {
            downloadClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                // A missing or blank last_sync yields null, as does a non-2xx response.
                JSONObject(resp.body?.string().orEmpty()).optString("last_sync")
                    .takeUnless { it.isNullOrBlank() }
            }
        }.getOrNull()
    }

    // Checks the SQLite magic header at the start of the file
    private fun isSqliteFile(file: File): Boolean {
        if (!file.isFile || file.length() < 512) return false
        return runCatching {
            file.inputStream().use { input ->
                val header = ByteArray(16)
                val read = input.read(header)
                // The 15-character magic string needs 15 bytes; the sixteenth header byte is not
                // compared.
                read >= 15 && String(header, Charsets.US_ASCII).startsWith("SQLite format 3")
            }
        }.getOrDefault(false)
    }

    private fun sha256File(file: File): String? = runCatching {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(8192)
            while (true) {
                val n = input.read(buf)
                // read returns -1 at end of stream, which ends the loop.
                if (n <= 0) break
                digest.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, 64 characters in all.
        digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }.getOrNull()

    companion object {
        private const val MAX_ATTEMPTS = 3
        private const val RETRY_DELAY_MS = 1500L
    }
}
