package com.welmenix.manager26.util

import android.content.Context
import android.graphics.pdf.PdfDocument
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import kotlin.coroutines.resume
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Writes sales documents as PDF files with Android's own PdfDocument, drawing a WebView page by
 * page: A4 documents are laid out again off screen, POS tickets are taken from the loaded preview.
 */
object WebViewPdfExporter {
    // PDF pages are measured in points (1/72 inch): A4 is 595 x 842, a POS ticket is 80 mm wide.
    private const val A4_WIDTH_PT = 595
    private const val A4_HEIGHT_PT = 842
    private const val POS_WIDTH_PT = 227

    // 794 CSS px is the width of A4 at 96 px per inch, the width the A4 HTML is written for.
    private const val A4_CSS_WIDTH = 794
    private const val LOAD_TIMEOUT_MS = 15_000L
    private const val SETTLE_DELAY_MS = 300L

    /** Keeps letters, digits, '.', '_' and '-', so "Facture 12/3" gives "Facture_12_3.pdf". */
    fun safePdfFileName(name: String): String {
        val base = name.trim()
            .removeSuffix(".pdf")
            .replace(Regex("[^A-Za-z0-9._-]+"), "_")
            .trim('_', '.')
            .ifBlank { "document" }
        return "$base.pdf"
    }

    /**
     * Lays [html] out at A4 width in a WebView of its own, then writes it over as many A4 pages as
     * it needs. [previewWebView] only lends its context when there is one.
     */
    suspend fun exportA4Document(
        context: Context,
        html: String,
        previewWebView: WebView?,
        targetFile: File,
    ): Boolean = withContext(Dispatchers.Main) {
        runCatching {
            val webView = WebView(previewWebView?.context ?: context)
            webView.settings.javaScriptEnabled = false
            val loaded = withTimeoutOrNull(LOAD_TIMEOUT_MS) { loadAndWait(webView, html) } != null
            if (!loaded) return@runCatching false
            val widthPx = (A4_CSS_WIDTH * webView.resources.displayMetrics.density).toInt()
            layOut(webView, widthPx)
            delay(SETTLE_DELAY_MS)
            layOut(webView, widthPx)
            val pageHeightPx = widthPx * A4_HEIGHT_PT / A4_WIDTH_PT
            writePages(webView, targetFile, A4_WIDTH_PT, A4_HEIGHT_PT, pageHeightPx)
        }.getOrDefault(false)
    }

    /**
     * Writes the already loaded preview [webView] as one page of the ticket's width and its whole
     * content height (or A4 pages for [PdfPrintFormat.A4]).
     */
    suspend fun exportLoadedWebViewToFile(
        webView: WebView,
        targetFile: File,
        format: PdfPrintFormat,
    ): Boolean = withContext(Dispatchers.Main) {
        runCatching {
            val widthPx = webView.width
            val contentPx = (webView.contentHeight * webView.resources.displayMetrics.density).toInt()
            if (widthPx <= 0 || contentPx <= 0) return@runCatching false
            when (format) {
                PdfPrintFormat.POS_TICKET -> {
                    val heightPt = ceil(contentPx.toDouble() * POS_WIDTH_PT / widthPx).toInt()
                    writePages(webView, targetFile, POS_WIDTH_PT, heightPt, contentPx, contentPx)
                }
                PdfPrintFormat.A4 -> writePages(
                    webView, targetFile, A4_WIDTH_PT, A4_HEIGHT_PT, widthPx * A4_HEIGHT_PT / A4_WIDTH_PT, contentPx,
                )
            }
        }.getOrDefault(false)
    }

    private suspend fun loadAndWait(webView: WebView, html: String) =
        suspendCancellableCoroutine { cont ->
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    if (cont.isActive) cont.resume(Unit)
                }
            }
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        }

    private fun layOut(webView: WebView, widthPx: Int) {
        webView.measure(
            View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val contentPx = (webView.contentHeight * webView.resources.displayMetrics.density).toInt()
        webView.layout(0, 0, widthPx, maxOf(webView.measuredHeight, contentPx))
    }

    /** Draws the view in slices of [pageHeightPx], each scaled onto one page of the given size. */
    private fun writePages(
        webView: WebView,
        targetFile: File,
        pageWidthPt: Int,
        pageHeightPt: Int,
        pageHeightPx: Int,
        contentPx: Int = webView.height,
    ): Boolean {
        if (pageHeightPx <= 0 || contentPx <= 0 || webView.width <= 0) return false
        val scale = pageWidthPt.toFloat() / webView.width
        val pageCount = ceil(contentPx.toDouble() / pageHeightPx).toInt().coerceAtLeast(1)
        val document = PdfDocument()
        try {
            for (index in 0 until pageCount) {
                val info = PdfDocument.PageInfo.Builder(pageWidthPt, pageHeightPt, index + 1).create()
                val page = document.startPage(info)
                page.canvas.scale(scale, scale)
                page.canvas.translate(0f, -(index * pageHeightPx).toFloat())
                webView.draw(page.canvas)
                document.finishPage(page)
            }
            targetFile.parentFile?.mkdirs()
            targetFile.outputStream().use { document.writeTo(it) }
        } finally {
            document.close()
        }
        return targetFile.length() > 0
    }
}
