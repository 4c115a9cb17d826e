/*
 * Turns a document number into a Code 128 barcode PNG embedded as a data URI, and wraps that image
 * and its escaped label in an HTML block. htmlSection calls barcodeDataUri first and returns an
 * empty string when encoding produced nothing, so callers can add the result to a page without
 * checking it.
 */
package com.welmenix.manager26.util

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import java.io.ByteArrayOutputStream

object DocumentBarcodeEncoder {
    fun barcodeDataUri(text: String): String {
        val normalized = text.trim()
        if (normalized.isEmpty()) return ""
        // Any exception from encoding or PNG compression becomes an empty string, which
        // htmlSection treats as having no barcode.
        return runCatching {
            val matrix = MultiFormatWriter().encode(
                normalized,
                BarcodeFormat.CODE_128,
                560,
                110,
                mapOf(EncodeHintType.MARGIN to 6),
            )
            val width = matrix.width
            val height = matrix.height
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    // Each module of the bit matrix maps to one pixel: set bits become black bars
                    // and clear bits white space.
                    bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            val base64 = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
            "data:image/png;base64,$base64"
        }.getOrDefault("")
    }

    fun htmlSection(documentNumber: String, compact: Boolean, escapeHtml: (String) -> String): String {
        val src = barcodeDataUri(documentNumber)
        if (src.isBlank()) return ""
        // The trimmed number is escaped once and used in both the alt attribute and the visible
        // label.
        val safe = escapeHtml(documentNumber.trim())
        return """
            <div class="barcode-section">
                <img src="$src" alt="Code-barres $safe" class="barcode-img"/>
                <div class="barcode-label">$safe</div>
            </div>
        """.trimIndent()
    }
}
