/*
 * Downloads an update APK, checks it against a SHA-256 hex checksum and hands it to the system
 * package installer through a FileProvider content URI. The three calls do not call each other but
 * fit one order: downloadApk writes the file, verifyChecksum reads it back in full, and
 * launchInstall starts the install screen for it. One OkHttp client in the object serves every
 * download.
 */
package com.welmenix.manager26.data.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object ApkUpdateInstaller {
    /**
     * OkHttp applies the read timeout to each read, not to the whole transfer, so a slow but
     * steady download is not cut off after 300 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .build()

    /**
     * Streams [downloadUrl] into [outputFile], reporting 0–100 %. Progress is only known when the
     * reply carries a Content-Length; a non-2xx reply throws.
     */
    suspend fun downloadApk(downloadUrl: String, outputFile: File, onProgress: (Int) -> Unit) = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(downloadUrl).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val body = response.body ?: throw IOException("empty body")
            val length = body.contentLength()
            var done = 0L
            // Starting at -1 makes the first chunk always report; after that onProgress fires only
            // when the whole percent changes. For example, a 10,000,000-byte file needs 100,000
            // bytes per percent, so about 12 full 8192-byte reads pass between calls.
            var lastPercent = -1
            onProgress(0)
            body.byteStream().use { input ->
                outputFile.outputStream().use { out ->
                    val buf = ByteArray(8192)
                    while (true) {
                        // Checked before each blocking read so cancelling the coroutine ends the
                        // loop; the partly written file stays on disk.
                        ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Without a Content-Length, contentLength() is -1, so progress stays at 0
                        // until the closing call with 100.
                        val percent = if (length > 0) (done * 100 / length).toInt() else 0
                        if (percent != lastPercent) {
                            lastPercent = percent
                            onProgress(percent)
                        }
                    }
                }
            }
            onProgress(100)
        }
    }

    /** A null or blank [checksum] passes; otherwise the file's SHA-256 hex must match, ignoring case. */
    fun verifyChecksum(file: File, checksum: String?): Boolean {
        if (checksum.isNullOrBlank()) return true
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(8192)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Each digest byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
        return digest.digest().joinToString("") { "%02x".format(it) }.equals(checksum, ignoreCase = true)
    }

    /** The authority must match the FileProvider declared in the manifest. */
    fun launchInstall(context: Context, apk: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; NEW_TASK allows starting the
            // activity from a non-Activity context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
