/*
 * Shows a sales document's HTML in a full-screen dialog, with an optional button that turns it
 * into a shared PDF. The embedded WebView loads the HTML and stores itself in webViewRef. When its
 * page finishes loading it sets pageReady, which enables the download button. A click starts a
 * coroutine that writes the PDF into the share directory, hands the file to the share helper, and
 * reports the outcome in a toast. The three remembered flags are the only state shared between the
 * WebView callbacks and the button.
 */
package com.welmenix.manager26.ui.modules

import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.welmenix.manager26.R
import com.welmenix.manager26.util.PdfPrintFormat
import com.welmenix.manager26.util.SalesDocumentPdfShare
import com.welmenix.manager26.util.WebViewPdfExporter
import java.io.File
import kotlinx.coroutines.launch

/**
 * Full-screen preview of a sales document HTML (A4 or POS ticket).
 * Download to PDF is optional ([showDownloadPdf]).
 */
@Composable
fun SalesDocumentPreviewDialog(
    title: String,
    html: String,
    pdfFileName: String,
    pdfFormat: PdfPrintFormat,
    showDownloadPdf: Boolean,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set by both the factory and the update lambda. It stays null until the WebView exists, and
    // the click handler refuses to export while it is null.
    var webViewRef by remember { mutableStateOf<WebView?>(null) }
    // Becomes true only in onPageFinished and is reset to false whenever update reloads the HTML.
    // It gates both the button's enabled state and the click handler.
    var pageReady by remember { mutableStateOf(false) }
    // Set synchronously inside the click, so a second tap in the same frame hits the early return
    // instead of starting a parallel export.
    var exporting by remember { mutableStateOf(false) }

    // Turning off the platform default width lets the Column fill the whole screen instead of the
    // narrower standard dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surface)
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    title,
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp,
                )
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.common_close))
                }
            }
            // With showDownloadPdf false this row is never composed, and the dialog is a read-only
            // preview.
            if (showDownloadPdf) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The guard in onClick repeats the enabled condition and also checks
                    // webViewRef. This matters because the POS branch dereferences the reference
                    // with !!.
                    Button(
                        onClick = {
                            if (exporting || !pageReady || webViewRef == null) return@Button
                            exporting = true
                            scope.launch {
                                val dir = SalesDocumentPdfShare.shareDirectory(context)
                                // The caller's name is passed through safePdfFileName before it
                                // becomes a file in the share directory.
                                val name = WebViewPdfExporter.safePdfFileName(pdfFileName)
                                val out = File(dir, name)
                                // A4 export receives the raw html plus the preview WebView, which
                                // that call accepts as nullable. POS_TICKET export prints the
                                // already loaded view, relying on the non-null check made at click
                                // time.
                                val ok = when (pdfFormat) {
                                    PdfPrintFormat.A4 -> WebViewPdfExporter.exportA4Document(
                                        context = context,
                                        html = html,
                                        previewWebView = webViewRef,
                                        targetFile = out,
                                    )
                                    PdfPrintFormat.POS_TICKET -> WebViewPdfExporter.exportLoadedWebViewToFile(
                                        webView = webViewRef!!,
                                        targetFile = out,
                                        format = pdfFormat,
                                    )
                                }
                                // Cleared before sharing starts, so the button becomes usable
                                // again while the share flow is still showing.
                                exporting = false
                                // A successful export whose share fails shows the share-failed
                                // message, not the export-ok one.
                                if (ok) {
                                    val shared = SalesDocumentPdfShare.sharePdfFile(context, out)
                                    Toast
                                        .makeText(
                                            context,
                                            context.getString(
                                                if (shared) R.string.sales_pdf_export_ok else R.string.sales_pdf_share_failed,
                                            ),
                                            Toast.LENGTH_SHORT,
                                        )
                                        .show()
                                } else {
                                    // Reached when the exporter reports failure; no share is
                                    // attempted.
                                    Toast
                                        .makeText(
                                            context,
                                            context.getString(R.string.sales_pdf_export_failed),
                                            Toast.LENGTH_SHORT,
                                        )
                                        .show()
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = pageReady && !exporting,
                    ) {
                        // The spinner replaces the download icon, and the label switches to the
                        // exporting text, until exporting is cleared.
                        if (exporting) {
                            CircularProgressIndicator(
                                modifier = Modifier.padding(end = 8.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Icon(
                                Icons.Default.Download,
                                contentDescription = null,
                                modifier = Modifier.padding(end = 8.dp),
                            )
                        }
                        Text(
                            stringResource(
                                if (exporting) R.string.sales_pdf_exporting else R.string.sales_download_pdf,
                            ),
                        )
                    }
                }
            }
            // The factory builds and loads the WebView, update reloads it only if it has no URL
            // yet, and onRelease destroys it when the view leaves composition. The factory and
            // update lambdas are remembered on their inputs, so they are not rebuilt on every
            // recomposition.
            AndroidView(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                factory = remember(pdfFormat, html) {
                    { ctx ->
                        WebView.enableSlowWholeDocumentDraw()
                        // For A4, the zoom fits roughly one page width to the screen and is
                        // clamped to 30 to 100 percent. A 720 px wide screen gives 720 / 794 ≈
                        // 0.907, which becomes 90. A 1080 px screen gives 136, clamped to 100.
                        val initialZoomPct =
                            if (pdfFormat == PdfPrintFormat.A4) {
                                val dm = ctx.resources.displayMetrics
                                val approxHtmlCssPx = 794f
                                ((dm.widthPixels / approxHtmlCssPx) * 100f).toInt().coerceIn(30, 100)
                            } else {
                                // POS tickets always open at a fixed 90 percent.
                                90
                            }
                        WebView(ctx).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                            )
                            // JavaScript stays off, so the HTML is rendered as static markup only.
                            settings.javaScriptEnabled = false
                            // Exactly one of overview mode and wide viewport is enabled, chosen by
                            // format: overview mode for A4, wide viewport for tickets.
                            settings.loadWithOverviewMode = pdfFormat == PdfPrintFormat.A4
                            settings.useWideViewPort = pdfFormat != PdfPrintFormat.A4
                            // Pinch zoom works without showing the on-screen zoom buttons.
                            settings.builtInZoomControls = true
                            settings.displayZoomControls = false
                            // setInitialScale takes a percentage, which matches the units of the
                            // value computed above.
                            setInitialScale(initialZoomPct)
                            webViewClient = object : WebViewClient() {
                                override fun onPageFinished(view: WebView?, url: String?) {
                                    // This is the only place that makes the page ready. It runs on
                                    // the WebView's callback and flips Compose state, which
                                    // re-enables the button.
                                    pageReady = true
                                }
                            }
                            // No base URL is given, so the HTML is loaded as a UTF-8 data page
                            // with nothing to resolve relative links against.
                            loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                            // Publishes the new view so the click handler can reach it before
                            // update ever runs.
                            webViewRef = this
                        }
                    }
                },
                onRelease = { webView: WebView -> webView.destroy() },
                update = remember(html) {
                    { webView: WebView ->
                        if (webView.url == null) {
                            // Reached only when the WebView has no URL, meaning nothing has loaded
                            // into it yet. Readiness is cleared so the button stays disabled until
                            // this reload finishes.
                            pageReady = false
                            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                        }
                        // Reassigned on every update run so the reference tracks the view that
                        // AndroidView is currently holding.
                        webViewRef = webView
                    }
                },
            )
        }
    }
}
