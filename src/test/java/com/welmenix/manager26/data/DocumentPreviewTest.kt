/*
 * Checks the HTML previews ShopRepository builds for sales and purchase documents against the rows
 * stored in the downloaded snapshots of two stub shops. Before each test both snapshots are
 * downloaded after logout. rows() then opens a snapshot file read-only with plain SQLite and
 * supplies the expected titles, line names, totals and barcode numbers. Amounts are compared in
 * the French two-decimal format, and the last test checks the not_found and offline_only errors.
 */
package com.welmenix.manager26.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.welmenix.manager26.StubServer
import com.welmenix.manager26.data.local.ShopSnapshotStore
import com.welmenix.manager26.data.repository.SalesDocumentPreviewResult
import com.welmenix.manager26.data.repository.ShopRepository
import com.welmenix.manager26.data.sales.SalesDocumentPreviewData
import com.welmenix.manager26.ui.modules.ModuleDataKind
import com.welmenix.manager26.util.FrenchNumberWords
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Previews built from the snapshot, checked against the document rows stored in it. */
@RunWith(RobolectricTestRunner::class)
class DocumentPreviewTest {
    private val boutique = "boutique_centre"
    private val epicerie = "epicerie_nord"
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var repository: ShopRepository
    /**
     * French grouping with exactly two decimals, so 1234.5 becomes 1 234,50, grouped with the
     * locale's own space character.
     */
    private val money = NumberFormat.getNumberInstance(Locale.FRENCH).apply { minimumFractionDigits = 2; maximumFractionDigits = 2 }

    @Before
    fun downloadSnapshots() = runBlocking {
        StubServer.ensureStarted()
        repository = ShopRepository(context)
        repository.logout()
        listOf(boutique, epicerie).forEach { repository.downloadShopSnapshot(it) }
    }

    /**
     * Every argument is bound as a string, and each row becomes a map from column name to string
     * value, read until the cursor runs out; use closes both the cursor and the database.
     */
    private fun rows(shop: String, sql: String, vararg args: Any): List<Map<String, String?>> =
        SQLiteDatabase.openDatabase(ShopSnapshotStore(context).snapshotFile(shop).path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { c ->
                generateSequence { if (c.moveToNext()) (0 until c.columnCount).associate { c.getColumnName(it) to c.getString(it) } else null }.toList()
            }
        }

    /**
     * The !! makes a missing column value fail the test at once.
     */
    private fun money(value: String?) = money.format(value!!.toDouble())

    /**
     * The cast fails the test with a ClassCastException if the repository returned an error
     * instead of a preview.
     */
    private fun preview(result: SalesDocumentPreviewResult) = (result as SalesDocumentPreviewResult.Success).data

    /**
     * Each line only has to appear somewhere in the HTML, by its name and by its formatted total;
     * order and placement are not checked.
     */
    private fun assertLines(preview: SalesDocumentPreviewData, lines: List<Pair<String, String?>>) = lines.forEach { (name, total) ->
        assertTrue(name, preview.html.contains(name))
        assertTrue("$name $total", preview.html.contains(money(total)))
    }

    private fun assertBarcode(preview: SalesDocumentPreviewData, number: String?) {
        // The barcode is checked through an inline PNG data URI and an alt text naming the
        // document number, not by decoding the image.
        assertTrue(preview.html.contains("""<img src="data:image/png;base64,"""))
        assertTrue(preview.html.contains("""alt="Code-barres $number""""))
    }

    /**
     * Turns a JSON array string into its objects, since the snapshot rows store product lines as
     * JSON text.
     */
    private fun jsonLines(json: String?) = JSONArray(json).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun invoiceShowsItsLinesTotalsAmountInWordsAndBarcode() {
        // id 3 carries a stamp duty
        val doc = rows(boutique, "SELECT * FROM sales_invoices WHERE id = ?", 3).single()
        val preview = preview(runBlocking { repository.fetchSalesDocumentPreview(boutique, ModuleDataKind.SALES_INVOICES, 3) })
        assertEquals("Facture de Vente ${doc["invoice_number"]}", preview.title)
        assertLines(preview, jsonLines(doc["products_json"]).map { it.getString("designation") to it.getString("total") })
        // Each of the four totals must appear formatted and followed by DA.
        listOf("total_ht", "tva_amount", "stamp_duty", "total_ttc").forEach { assertTrue(it, preview.html.contains("${money(doc[it])} DA")) }
        // The amount in words comes from FrenchNumberWords and is compared uppercased in the
        // French locale.
        assertTrue(preview.html.contains(FrenchNumberWords.amountInWordsDzd(doc["total_ttc"]!!.toDouble()).uppercase(Locale.FRENCH)))
        assertBarcode(preview, doc["invoice_number"])
    }

    private fun checkTicket(shop: String, id: Int, lines: List<Pair<String, String?>>) {
        val sale = rows(shop, "SELECT * FROM sales WHERE id = ?", id).single()
        val preview = preview(runBlocking { repository.fetchSalesDocumentPreview(shop, ModuleDataKind.SALES, id) })
        assertEquals("Ticket ${sale["invoice_number"]}", preview.title)
        assertLines(preview, lines)
        assertTrue(preview.html.contains("${money(sale["total_amount"])} DZD"))
        // both sales are pending, so credit sales
        assertTrue(preview.html.contains("VENTE À CRÉDIT"))
        assertBarcode(preview, sale["invoice_number"])
    }

    @Test
    fun ticketTakesItsLinesFromTheSaleNoteOrElseFromSaleItems() {
        // Sale 7 keeps its lines as an items array inside its JSON note, while sale 2 of the other
        // shop has them as sale_items rows, so both sources of ticket lines are exercised.
        val note = JSONObject(rows(boutique, "SELECT note FROM sales WHERE id = ?", 7).single()["note"]!!)
        checkTicket(boutique, 7, jsonLines(note.getJSONArray("items").toString()).map { it.getString("designation") to it.getString("total") })
        checkTicket(epicerie, 2, rows(epicerie, "SELECT product_name, total FROM sale_items WHERE sale_id = ?", 2).map { it["product_name"]!! to it["total"] })
    }

    @Test
    fun purchaseLinesWithoutATotalArePriceTimesQuantity() {
        val doc = rows(epicerie, "SELECT * FROM purchase_invoices WHERE id = ?", 1).single()
        val preview = preview(runBlocking { repository.fetchPurchaseDocumentPreview(epicerie, ModuleDataKind.PURCHASES, 1) })
        assertEquals("Bon d'achat ${doc["invoice_number"]}", preview.title)
        // These purchase lines carry no total, so the expected amount is prix times quantite; for
        // example prix 150.0 and quantite 2 give 300.0, which money() formats as 300,00.
        assertLines(preview, jsonLines(doc["products_json"]).map { it.getString("designation") to "${it.getDouble("prix") * it.getDouble("quantite")}" })
        assertTrue(preview.html.contains("${money(doc["total_ttc"])} DA"))
    }

    @Test
    fun missingDocumentOrSnapshotIsReported() = runBlocking {
        // Id 9999 is taken to be absent from the snapshot and gives not_found, while a shop with
        // no downloaded snapshot gives offline_only for both kinds of document.
        assertEquals(SalesDocumentPreviewResult.Error("not_found"), repository.fetchSalesDocumentPreview(boutique, ModuleDataKind.PROFORMAS, 9999))
        assertEquals(SalesDocumentPreviewResult.Error("not_found"), repository.fetchPurchaseDocumentPreview(boutique, ModuleDataKind.PURCHASE_RETURNS, 9999))
        assertEquals(SalesDocumentPreviewResult.Error("offline_only"), repository.fetchSalesDocumentPreview("boutique_inconnue", ModuleDataKind.SALES, 1))
        assertEquals(SalesDocumentPreviewResult.Error("offline_only"), repository.fetchPurchaseDocumentPreview("boutique_inconnue", ModuleDataKind.PURCHASES, 1))
    }
}
