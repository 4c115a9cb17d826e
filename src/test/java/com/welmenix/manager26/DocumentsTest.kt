/*
 * Drives the logged-in app through each sales and purchase document list: for every kind it opens
 * the module's hub card, searches the document number, opens the preview dialog and reads the HTML
 * last loaded into that dialog's WebView. The preview helper needs a list screen whose only text
 * field is the search box. It leaves the dialog closed and Robolectric's dialog record cleared, so
 * each kind starts from a clean state. A second test checks that PDF file names are made safe for
 * files, and that only content shaped like a PDF is handed to a share chooser through the app's
 * file provider.
 */
package com.welmenix.manager26

import android.content.Intent
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import com.welmenix.manager26.ui.modules.ModuleId
import com.welmenix.manager26.util.SalesDocumentPdfShare
import com.welmenix.manager26.util.WebViewPdfExporter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Sales (J12) and purchase (J13) documents of the stub's boutique_centre: lists, search, previews, PDF share. */
class DocumentsTest : AppTest() {
    /** Opens the document numbered [number] from the current list and returns its preview's HTML. */
    private fun preview(number: String): String {
        // The text is replaced rather than appended, so a number left by an earlier search cannot
        // join the new one; the IME action then submits the search.
        compose.onNode(hasSetTextAction()).performTextReplacement(number)
        compose.onNode(hasSetTextAction()).performImeAction()
        // A count of exactly one proves the search has narrowed the list to this document before
        // any row is clicked.
        waitForText(string(R.string.module_total_count, 1))
        // The search field also shows the number, so it is excluded; only the clickable row
        // matches.
        compose.onNode(hasText(number) and hasClickAction() and !hasSetTextAction()).performClick()
        // The dialog's WebView is laid out on the main looper, outside Compose's idling.
        eventually { dialogViews().any { it is WebView } }
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call, so the preview's
        // HTML is read without rendering it.
        val html = shadowOf(dialogViews().filterIsInstance<WebView>().first()).lastLoadDataWithBaseURL.data
        closeDialog()
        // Clears Robolectric's record of shown dialogs, so the next call's dialogViews sees only
        // the dialog it opens.
        org.robolectric.shadows.ShadowDialog.reset()
        return html
    }

    @Test
    fun everyDocumentKindListsAndPreviewsItsDocument() {
        launch()
        loginAs("boutique_centre")
        // Each entry gives the module, its hub card and a document number the stub's shop holds
        // for that kind.
        val kinds = listOf(
            Triple(ModuleId.SALES, R.string.hub_sales_proforma_title, "PF-2026-0001"),
            Triple(ModuleId.SALES, R.string.hub_sales_bl_title, "BL-2026-0001"),
            Triple(ModuleId.SALES, R.string.hub_sales_invoice_title, "FV-2026-0001"),
            Triple(ModuleId.SALES, R.string.hub_sales_list_title, "TK-00001"),
            Triple(ModuleId.PURCHASES, R.string.hub_purchases_receipt_title, "ACH-2026-0001"),
            Triple(ModuleId.PURCHASES, R.string.hub_purchases_return_title, "RET-2026-0001"),
            Triple(ModuleId.PURCHASES, R.string.hub_purchases_expense_title, "DEP-0001"),
        )
        for ((module, card, number) in kinds) {
            openModule(module, card)
            val html = preview(number)
            assertTrue("$number in its preview", html.contains(number))
            // Only sales previews are expected to carry a barcode section; purchase previews are
            // not checked for one.
            if (module == ModuleId.SALES) assertTrue("$number barcode", html.contains("barcode-section"))
            clickBack()
        }
        openModule(ModuleId.SALES, R.string.hub_sales_invoice_title)
        assertTrue(preview("FV-2026-0001").contains("DINARS"))
    }

    @Test
    fun exportedPdfIsSharedAndAnInvalidOneRefused() {
        launch()
        // Example: the spaces and the slash each become an underscore and ".pdf" is appended, so
        // "Facture de Vente FV/2026 0001" gives "Facture_de_Vente_FV_2026_0001.pdf".
        val name = WebViewPdfExporter.safePdfFileName("Facture de Vente FV/2026 0001")
        assertEquals("Facture_de_Vente_FV_2026_0001.pdf", name)
        val pdf = File(context.cacheDir, name).apply {
            // A PDF header and end marker around padding of more than 600 bytes; this file is
            // accepted, while the plain-text file below is refused.
            writeText("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n" + "%".repeat(600) + "\n%%EOF\n")
        }
        assertTrue(SalesDocumentPdfShare.sharePdfFile(context, pdf))
        // Sharing starts a chooser activity, which Robolectric records on the Application instead
        // of launching it.
        val chooser = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The send intent inside the chooser carries the file as a content URI of the app's file
        // provider, not as a file path.
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.welmenix.manager26.fileprovider", uri.authority)
        // It has about the same size but no PDF header or end marker, and sharePdfFile must return
        // false for it.
        val notPdf = File(context.cacheDir, "notes.pdf").apply { writeText("x".repeat(600)) }
        assertFalse(SalesDocumentPdfShare.sharePdfFile(context, notPdf))
    }
}
