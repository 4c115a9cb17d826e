/*
 * Builds printable HTML previews of sales documents from the local SQLite database. build picks a
 * path by ModuleDataKind: proformas, delivery notes and sales invoices go through buildInvoiceDoc
 * to an A4 page, and POS sales go through buildPosSale to a ticket. Rows are read as JSONObjects
 * by cursorToJson, so the opt* getters fill in defaults for missing or null columns. The company
 * row is read once in build and passed down to both HTML builders. Every table is checked with
 * tableExists before it is queried, so older database layouts give null or empty results instead
 * of SQL errors.
 */
package com.welmenix.manager26.data.sales

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.welmenix.manager26.ui.modules.ModuleDataKind

import org.json.JSONArray
import org.json.JSONObject

object SalesDocumentPreviewBuilder {

    fun build(
        db: SQLiteDatabase,
        kind: ModuleDataKind,
        documentId: Int,
    ): SalesDocumentPreviewData? {
        // Non-positive ids stand for unsaved documents, so the database is never touched for them.
        if (documentId <= 0) return null
        val company = readCompany(db)
        // Kinds other than these four have no preview and give null.
        return when (kind) {
            ModuleDataKind.PROFORMAS ->
                buildInvoiceDoc(db, "proforma_invoices", documentId, "Facture Proforma", company)
            ModuleDataKind.DELIVERY_NOTES ->
                buildInvoiceDoc(db, "delivery_notes", documentId, "Bon de Livraison", company)
            ModuleDataKind.SALES_INVOICES ->
                buildInvoiceDoc(db, "sales_invoices", documentId, "Facture de Vente", company)
            ModuleDataKind.SALES ->
                buildPosSale(db, documentId, company)
            else -> null
        }
    }

    private fun buildInvoiceDoc(
        db: SQLiteDatabase,
        table: String,
        documentId: Int,
        docTitle: String,
        company: Map<String, String>,
    ): SalesDocumentPreviewData? {
        if (!tableExists(db, table)) return null
        val row = readRow(db, table, documentId) ?: return null
        // Zero or a missing client_id becomes null, so readClient skips the lookup.
        val clientId = row.optInt("client_id", 0).takeIf { it > 0 }
        val client = readClient(db, clientId)
        // The name saved on the document wins over the client record's current name, and
        // "Passager" is used when both are blank.
        val clientName = firstNonBlank(
            row.optString("client_name"),
            client?.get("name") ?: "",
            "Passager",
        )
        val items = parseProductsJson(row.optString("products_json"))
        val doc = InvoiceDoc(
            invoiceNumber = row.optString("invoice_number"),
            clientName = clientName,
            date = row.optString("date"),
            validUntil = row.optString("valid_until"),
            paymentMethod = row.optString("payment_method"),
            taxRate = row.optDouble("tax_rate", 19.0),
            stampDuty = row.optDouble("stamp_duty", 0.0),
            totalHt = row.optDouble("total_ht", 0.0),
            tvaAmount = row.optDouble("tva_amount", 0.0),
            totalTtc = row.optDouble("total_ttc", 0.0),
            note = row.optString("note"),
            products = items,
        )
        val html = SalesDocumentHtmlBuilder.buildA4Document(
            docTitle = docTitle,
            company = company,
            client = client,
            doc = doc,
        )
        return SalesDocumentPreviewData(
            title = "$docTitle ${doc.invoiceNumber}".trim(),
            html = html,
        )
    }

    private fun buildPosSale(
        db: SQLiteDatabase,
        documentId: Int,
        company: Map<String, String>,
    ): SalesDocumentPreviewData? {
        // Databases without a sales table keep POS sales in sales_invoices, so the same id is
        // rendered as an A4 invoice instead.
        if (!tableExists(db, "sales")) {
            return buildInvoiceDoc(db, "sales_invoices", documentId, "Facture de Vente", company)
        }
        val row = readRow(db, "sales", documentId) ?: return null
        val meta = parseSaleNote(row.optString("note"))
        // Items embedded in the note are preferred, and the sale_items table is only queried when
        // the note holds none.
        val items = meta.items.ifEmpty { readSaleItems(db, documentId) }
        val sale = PosSaleDoc(
            invoiceNumber = row.optString("invoice_number"),
            clientName = firstNonBlank(row.optString("client_name"), "Passager"),
            date = row.optString("date"),
            totalAmount = row.optDouble("total_amount", 0.0),
            amountReceived = row.optDouble("amount_received", row.optDouble("total_amount", 0.0)),
            status = row.optString("status", "paid"),
            paymentMethod = row.optString("payment_method"),
            products = items,
            manualDiscount = meta.manualDiscount,
            discountType = meta.discountType,
            loyaltyDiscount = meta.loyaltyDiscount,
            loyaltyRedeemed = meta.loyaltyRedeemed,
            isCreditSale = meta.isCreditSale || row.optString("status") == "pending",
            ticketNote = company["ticket_note"].orEmpty(),
            ticketNoteEnabled = company["ticket_note_enabled"] != "0",
            currency = company["currency"]?.takeIf { it.isNotBlank() } ?: "DZD",
        )
        val html = SalesDocumentHtmlBuilder.buildPosTicket(company = company, sale = sale)
        return SalesDocumentPreviewData(
            title = "Ticket ${sale.invoiceNumber}".trim(),
            html = html,
        )
    }

    private fun readCompany(db: SQLiteDatabase): Map<String, String> {
        if (!tableExists(db, "company_info")) return emptyMap()
        // Only the company row with id 1 is read, and its values come back trimmed with null
        // columns left out.
        return db.rawQuery("SELECT * FROM company_info WHERE id = 1 LIMIT 1", null).use { cursor ->
            if (!cursor.moveToFirst()) return@use emptyMap()
            cursorToStringMap(cursor)
        }
    }

    private fun readClient(db: SQLiteDatabase, clientId: Int?): Map<String, String>? {
        if (clientId == null || clientId <= 0 || !tableExists(db, "clients")) return null
        return db.rawQuery(
            "SELECT * FROM clients WHERE id = ? LIMIT 1",
            arrayOf(clientId.toString()),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            // French and English column names are merged into the fixed keys name, phone and
            // address that the HTML builder reads. For example, nom "A" and prenom "B" give "A B"
            // when nom_complet is blank. These keys are overwritten even when every source is
            // blank, which leaves an empty string.
            val map = cursorToStringMap(cursor)
            map.toMutableMap().apply {
                put(
                    "name",
                    firstNonBlank(
                        map["nom_complet"],
                        listOfNotNull(map["nom"], map["prenom"]).filter { it.isNotBlank() }.joinToString(" "),
                        map["name"],
                        map["full_name"],
                    ),
                )
                put("phone", firstNonBlank(map["telephone"], map["phone"], map["phone_01"]))
                put("address", firstNonBlank(map["adresse"], map["address"]))
            }
        }
    }

    private fun readRow(db: SQLiteDatabase, table: String, id: Int): JSONObject? {
        // The table name is spliced into the SQL text rather than bound, and the callers here pass
        // only fixed table names.
        return db.rawQuery("SELECT * FROM $table WHERE id = ? LIMIT 1", arrayOf(id.toString())).use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            cursorToJson(cursor)
        }
    }

    private fun readSaleItems(db: SQLiteDatabase, saleId: Int): List<ProductLine> {
        if (!tableExists(db, "sale_items")) return emptyList()
        return db.rawQuery(
            "SELECT * FROM sale_items WHERE sale_id = ?",
            arrayOf(saleId.toString()),
        ).use { cursor ->
            val rows = mutableListOf<ProductLine>()
            while (cursor.moveToNext()) {
                val obj = cursorToJson(cursor)
                // Quantity falls back to 1.0. The price key order here is price, prix, unit_price,
                // while parseProductsArray checks prix first.
                val quantity = obj.optDouble("quantity", obj.optDouble("quantite", 1.0))
                val unit = obj.optDouble("price", obj.optDouble("prix", obj.optDouble("unit_price", 0.0)))
                rows.add(
                    ProductLine(
                        designation = firstNonBlank(
                            obj.optString("product_name"),
                            obj.optString("designation"),
                            obj.optString("name"),
                            "Article",
                        ),
                        unitPrice = unit,
                        quantity = quantity,
                        total = obj.optDouble("total", unit * quantity),
                    ),
                )
            }
            rows
        }
    }

    private fun parseSaleNote(note: String?): SaleNoteMeta {
        if (note.isNullOrBlank()) return SaleNoteMeta()
        // A note that is plain text or malformed JSON yields default metadata instead of failing
        // the preview.
        return runCatching {
            val obj = JSONObject(note)
            SaleNoteMeta(
                items = parseProductsArray(obj.optJSONArray("items")),
                manualDiscount = obj.optDouble("manualDiscount", 0.0),
                discountType = obj.optString("discountType", "percent"),
                loyaltyDiscount = obj.optDouble("loyaltyDiscount", 0.0),
                loyaltyRedeemed = obj.optBoolean("loyaltyRedeemed", false),
                isCreditSale = obj.optBoolean("isCreditSale", false),
            )
        }.getOrDefault(SaleNoteMeta())
    }

    private fun parseProductsJson(json: String?): List<ProductLine> {
        if (json.isNullOrBlank()) return emptyList()
        return runCatching {
            // Accepts either a bare JSON array or an object with an "items" array, and leading
            // whitespace is ignored when telling them apart.
            if (json.trimStart().startsWith("[")) parseProductsArray(JSONArray(json))
            else parseProductsArray(JSONObject(json).optJSONArray("items"))
        }.getOrDefault(emptyList())
    }

    private fun parseProductsArray(array: JSONArray?): List<ProductLine> {
        if (array == null || array.length() == 0) return emptyList()
        val rows = mutableListOf<ProductLine>()
        for (i in 0 until array.length()) {
            // Entries that are not objects are skipped, so the result can be shorter than the
            // array.
            val obj = array.optJSONObject(i) ?: continue
            val quantity = obj.optDouble("quantity", obj.optDouble("quantite", 1.0))
            val unit = obj.optDouble("prix", obj.optDouble("price", obj.optDouble("unit_price", 0.0)))
            rows.add(
                ProductLine(
                    designation = firstNonBlank(
                        obj.optString("designation"),
                        obj.optString("name"),
                        obj.optString("product_name"),
                        "Article",
                    ),
                    description = obj.optString("description"),
                    unitPrice = unit,
                    quantity = quantity,
                    total = obj.optDouble("total", unit * quantity),
                    length = obj.optDouble("length", 1.0),
                    width = obj.optDouble("width", 1.0),
                    productType = firstNonBlank(
                        obj.optString("productType"),
                        obj.optString("stockManagement"),
                        "unit",
                    ),
                ),
            )
        }
        return rows
    }

    private fun tableExists(db: SQLiteDatabase, table: String): Boolean {
        // A table counts as existing when sqlite_master returns at least one row for its name.
        return db.rawQuery(
            "SELECT name FROM sqlite_master WHERE type='table' AND name = ?",
            arrayOf(table),
        ).use { it.moveToFirst() }
    }

    private fun cursorToJson(cursor: Cursor): JSONObject {
        val obj = JSONObject()
        for (i in 0 until cursor.columnCount) {
            // Null columns are left out entirely, so opt* lookups return their given defaults
            // instead of JSON null.
            if (cursor.isNull(i)) continue
            val name = cursor.getColumnName(i)
            when (cursor.getType(i)) {
                // Integers are stored as Long, and optInt/optDouble convert them when read.
                Cursor.FIELD_TYPE_INTEGER -> obj.put(name, cursor.getLong(i))
                Cursor.FIELD_TYPE_FLOAT -> obj.put(name, cursor.getDouble(i))
                Cursor.FIELD_TYPE_STRING -> obj.put(name, cursor.getString(i))
                else -> obj.put(name, cursor.getString(i))
            }
        }
        return obj
    }

    private fun cursorToStringMap(cursor: Cursor): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        for (i in 0 until cursor.columnCount) {
            if (cursor.isNull(i)) continue
            // Every non-null value is read as trimmed text, whatever its column type.
            map[cursor.getColumnName(i)] = cursor.getString(i)?.trim().orEmpty()
        }
        return map
    }

    private fun firstNonBlank(vararg values: String?): String {
        // Returns the first value that is non-blank after trimming, itself trimmed. For example,
        // (" ", null, " X ") gives "X", and an empty string comes back when all values are blank.
        return values.firstNotNullOfOrNull { value ->
            value?.trim()?.takeIf { it.isNotBlank() }
        }.orEmpty()
    }
}
