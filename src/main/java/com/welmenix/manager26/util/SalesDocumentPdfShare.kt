/*
 * Checks a generated PDF, copies it into a shared_documents folder under the app's files directory
 * unless it is already there, and offers it through an ACTION_SEND chooser. sharePdfFile drives
 * the flow in order: size and %PDF header checks on the source, the copy, the same checks on the
 * copy, then a FileProvider URI. Read access to that URI is granted to the resolved handlers and
 * to the two WhatsApp packages before the chooser starts, so receiving apps can open the content
 * URI.
 */
package com.welmenix.manager26.util

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileInputStream

/** Copies generated documents to a FileProvider-friendly folder and opens the system multi-app chooser. */
object SalesDocumentPdfShare {
    /**
     * Folder name under filesDir; the FileProvider for the "${packageName}.fileprovider" authority
     * must expose this path, or getUriForFile throws.
     */
    private const val SHARE_SUBDIR = "shared_documents"
    /**
     * Files shorter than this many bytes are refused, both before and after copying.
     */
    private const val MIN_PDF_BYTES = 512L

    /**
     * mkdirs runs on every call and its result is ignored, so a folder that already exists is
     * fine.
     */
    fun shareDirectory(context: Context): File =
        File(context.filesDir, SHARE_SUBDIR).apply { mkdirs() }

    /** Grants read access to every activity that can handle this intent. */
    private fun grantReadPermissionToHandlers(context: Context, intent: Intent, uri: Uri) {
        val pm = context.packageManager
        val handlers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only default-category matches are returned, the same set that startActivity
            // considers for an implicit intent.
            pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()))
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        }
        handlers.forEach { resolve ->
            context.grantUriPermission(resolve.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /** Grants read access to the known WhatsApp packages explicitly, ignoring failures. */
    private fun grantWhatsAppReadPermission(context: Context, uri: Uri) {
        listOf("com.whatsapp", "com.whatsapp.w4b").forEach { pkg ->
            runCatching {
                // runCatching keeps a failed grant for one package from stopping the other.
                context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }

    /**
     * Copies [sourcePdf] into [shareDirectory] and starts an ACTION_SEND chooser with FileProvider URI.
     * @return true if chooser was launched successfully
     */
    fun sharePdfFile(context: Context, sourcePdf: File): Boolean {
        // A missing file or one under 512 bytes fails before its contents are read.
        if (!sourcePdf.exists() || sourcePdf.length() < MIN_PDF_BYTES) return false
        if (!isValidPdf(sourcePdf)) return false

        val shareDir = shareDirectory(context)
        // Comparing parent paths avoids copying a file onto itself when it already sits in the
        // share folder.
        val target = if (sourcePdf.parentFile?.absolutePath == shareDir.absolutePath) {
            sourcePdf
        } else {
            // The copy keeps the source name, so an earlier shared file with that name is
            // overwritten.
            File(shareDir, sourcePdf.name).apply {
                // Because the lambdas are inline, return false here leaves sharePdfFile itself
                // when the copy throws.
                runCatching {
                    sourcePdf.inputStream().buffered().use { input ->
                        outputStream().buffered().use { output -> input.copyTo(output) }
                    }
                }.onFailure { return false }
            }
        }
        // The copy is checked again; a bad copy is deleted, but the caller's source file is never
        // removed.
        if (!target.exists() || target.length() < MIN_PDF_BYTES || !isValidPdf(target)) {
            if (target != sourcePdf) target.delete()
            return false
        }

        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            target
        )
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The subject is the file name without its extension, so "Invoice-12.pdf" gives
            // "Invoice-12".
            putExtra(Intent.EXTRA_SUBJECT, target.nameWithoutExtension)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // ClipData carries the URI so the read-grant flag also covers it through the intent's
            // clip data.
            clipData = ClipData.newUri(context.contentResolver, target.name, uri)
        }
        grantReadPermissionToHandlers(context, send, uri)
        grantWhatsAppReadPermission(context, uri)
        val chooser = Intent.createChooser(send, null).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        grantReadPermissionToHandlers(context, chooser, uri)
        return runCatching {
            context.startActivity(chooser)
            true
        }.getOrElse { false }
    }

    /**
     * Reads the first five bytes and accepts only a %PDF prefix; any I/O error counts as invalid.
     */
    private fun isValidPdf(file: File): Boolean = runCatching {
        FileInputStream(file).use { input ->
            val header = ByteArray(5)
            input.read(header) == 5 && header.decodeToString().startsWith("%PDF")
        }
    }.getOrDefault(false)
}
