/*
 * Turns one locally stored purchase, purchase return or expense row into a titled HTML preview.
 * build reads the company_info row once and then branches on the data kind. Each branch checks
 * that its table exists, loads the row by id as JSON, gathers the supplier and product lines, and
 * passes a document object to PurchaseDocumentHtmlBuilder. A missing table, a missing row or an
 * unsupported kind gives null instead of an error, and absent columns fall back to defaults.
 */
package com.welmenix.manager26.data.purchases

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.welmenix.manager26.data.sales.ProductLine
import com.welmenix.manager26.data.sales.SalesDocumentPreviewData
import com.welmenix.manager26.ui.modules.ModuleDataKind
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds HTML previews for achat/retour/dépense rows stored locally.
 */
object PurchaseDocumentPreviewBuilder {

    fun build(
        db: SQLiteDatabase,
        kind: ModuleDataKind,
        documentId: Int
    ): SalesDocumentPreviewData? {
        // Ids of zero or below are rejected before any query runs.
        if (documentId <= 0) return null
        val company = readCompany(db)

        return when (kind) {
            ModuleDataKind.PURCHASES ->
                buildPurchaseInvoice(db, "purchase_invoices", documentId, "Bon d'achat", "invoice_number", company)
            ModuleDataKind.PURCHASE_RETURNS ->
                buildPurchaseInvoice(db, "purchase_returns", documentId, "Bon de retour", "return_number", company)
            ModuleDataKind.EXPENSES ->
                buildExpense(db, documentId, company)
            else -> null
        }
    }

    private fun buildPurchaseInvoice(
        db: SQLiteDatabase,
        table: String,
        documentId: Int,
        title: String,
        numberColumn: String,
        company: Map<String, String>
    ): SalesDocumentPreviewData? {
        // The table is checked first because readRow puts the table name into the SQL, and
        // rawQuery throws on a table that does not exist.
        if (!tableExists(db, table)) return null
        val row = readRow(db, table, documentId) ?: return null
        // A missing or zero supplier_id becomes null, so readSupplier returns null without running
        // a query.
        val supplierId = row.optInt("supplier_id", 0).takeIf { it > 0 }
        val supplier = readSupplier(db, supplierId)
        // The name stored on the row takes priority over the supplier record. If both are blank,
        // the label Fournisseur is used.
        val supplierName = firstNonBlank(
            row.optString("supplier_name"),
            supplier?.get("name").orEmpty(),
            "Fournisseur"
        )
        val products = parseProductsJson(row.optString("products_json"))
        // cursorToJson leaves null columns out, so each opt call falls back to its default. For
        // example, a null tax_rate becomes 19.0 and a null total_ttc becomes 0.0.
        val doc = PurchaseInvoiceDoc(
            referenceNumber = row.optString(numberColumn),
            supplierName = supplierName,
            date = row.optString("date"),
            paymentMethod = row.optString("payment_method"),
            taxRate = row.optDouble("tax_rate", 19.0),
            stampDuty = row.optDouble("stamp_duty", 0.0),
            totalHt = row.optDouble("total_ht", 0.0),
            tvaAmount = row.optDouble("tva_amount", 0.0),
            totalTtc = row.optDouble("total_ttc", 0.0),
            note = row.optString("note"),
            products = products
        )
        val html = PurchaseDocumentHtmlBuilder.buildA4PurchaseDocument(
            title,
            company,
            supplier,
            doc
        )
        // trim removes the trailing space when the reference number is empty, which leaves just
        // the title.
        return SalesDocumentPreviewData("$title ${doc.referenceNumber}".trim(), html)
    }

    private fun buildExpense(
        db: SQLiteDatabase,
        documentId: Int,
        company: Map<String, String>
    ): SalesDocumentPreviewData? {
        if (!tableExists(db, "expenses")) return null
        val row = readRow(db, "expenses", documentId) ?: return null
        val doc = ExpenseDoc(
            expenseNumber = row.optString("expense_number"),
            category = row.optString("category"),
            description = row.optString("description"),
            amount = row.optDouble("amount", 0.0),
            date = row.optString("date"),
            paymentMethod = row.optString("payment_method"),
            note = row.optString("note")
        )
        val html = PurchaseDocumentHtmlBuilder.buildExpenseVoucher(company, doc)
        // A blank expense_number falls back to the row id. For example, id 7 gives Dépense #7.
        val title = "Dépense ${doc.expenseNumber.ifBlank { "#$documentId" }}".trim()
        return SalesDocumentPreviewData(title, html)
    }

    private fun readCompany(db: SQLiteDatabase): Map<String, String> {
        if (!tableExists(db, "company_info")) return emptyMap()
        // Only the row with id 1 is read, and a missing row gives an empty map.
        db.rawQuery("SELECT * FROM company_info WHERE id = 1 LIMIT 1", null).use { cursor ->
            if (!cursor.moveToFirst()) return emptyMap()
            return cursorToStringMap(cursor)
        }
    }

    private fun readSupplier(db: SQLiteDatabase, supplierId: Int?): Map<String, String>? {
        if (supplierId == null || supplierId <= 0 || !tableExists(db, "suppliers")) return null
        db.rawQuery(
            "SELECT * FROM suppliers WHERE id = ? LIMIT 1",
            arrayOf(supplierId.toString())
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            val raw = cursorToStringMap(cursor)
            // Copies the raw columns and adds normalised name, phone and address keys, each taken
            // from the first non-blank of its alternative columns. This replaces any raw name
            // column with the chosen value.
            return raw.toMutableMap().apply {
                val name = firstNonBlank(raw["nom_entreprise"], raw["name"], raw["company_name"])
                put("name", name)
                put("phone", firstNonBlank(raw["telephone"], raw["phone"], raw["phone_01"]))
                put("address", firstNonBlank(raw["adresse"], raw["address"]))
            }
        }
    }

    private fun readRow(db: SQLiteDatabase, table: String, id: Int): JSONObject? {
        // The id is bound as a parameter, while the table name comes from the fixed strings that
        // the callers pass.
        db.rawQuery("SELECT * FROM $table WHERE id = ? LIMIT 1", arrayOf(id.toString())).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return cursorToJson(cursor)
        }
    }

    private fun parseProductsJson(json: String): List<ProductLine> {
        if (json.isBlank()) return emptyList()
        // Malformed JSON is caught here and gives an empty list.
        return runCatching {
            // Accepts either a bare array or an object that holds the array under items. An object
            // without items gives null, and so an empty list.
            val arr = if (json.trimStart().startsWith("[")) {
                JSONArray(json)
            } else {
                val obj = JSONObject(json)
                obj.optJSONArray("items")
            }
            parseProductsArray(arr)
        }.getOrElse { emptyList() }
    }

    private fun parseProductsArray(arr: JSONArray?): List<ProductLine> {
        if (arr == null || arr.length() == 0) return emptyList()
        val list = mutableListOf<ProductLine>()
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped.
            val o = arr.optJSONObject(i) ?: continue
            // quantity is preferred over quantite and defaults to 1.0. The price is looked up in
            // prix, then price, then unit_price.
            val qty = o.optDouble("quantity", o.optDouble("quantite", 1.0))
            val price = o.optDouble("prix", o.optDouble("price", o.optDouble("unit_price", 0.0)))
            // A missing total is computed from the line. For example, price 2.5 times quantity 4
            // gives 10.0.
            val total = o.optDouble("total", price * qty)
            list.add(
                ProductLine(
                    designation = firstNonBlank(
                        o.optString("designation"),
                        o.optString("name"),
                        o.optString("product_name"),
                        "Article"
                    ),
                    unitPrice = price,
                    quantity = qty,
                    total = total
                )
            )
        }
        return list
    }

    private fun tableExists(db: SQLiteDatabase, table: String): Boolean {
        // Looks up the table in the sqlite_master catalog, where any returned row means the table
        // exists.
        db.rawQuery(
            "SELECT name FROM sqlite_master WHERE type='table' AND name = ?",
            arrayOf(table)
        ).use { cursor ->
            return cursor.moveToFirst()
        }
    }

    private fun cursorToJson(cursor: Cursor): JSONObject {
        val obj = JSONObject()
        for (i in 0 until cursor.columnCount) {
            // Null columns are omitted so that later opt lookups treat them as absent.
            if (cursor.isNull(i)) continue
            val name = cursor.getColumnName(i)
            when (cursor.getType(i)) {
                // Integers are stored as Long and floats as Double so that optInt and optDouble
                // read them as numbers. Every other column type is read as a string.
                Cursor.FIELD_TYPE_INTEGER -> obj.put(name, cursor.getLong(i))
                Cursor.FIELD_TYPE_FLOAT -> obj.put(name, cursor.getDouble(i))
                else -> obj.put(name, cursor.getString(i))
            }
        }
        return obj
    }

    private fun cursorToStringMap(cursor: Cursor): Map<String, String> {
        val map = linkedMapOf<String, String>()
        for (i in 0 until cursor.columnCount) {
            if (cursor.isNull(i)) continue
            // Every non-null column is read as trimmed text, so numeric values appear in their
            // string form.
            map[cursor.getColumnName(i)] = cursor.getString(i)?.trim().orEmpty()
        }
        return map
    }

    /**
     * Returns the first value that is neither null nor blank, trimmed, or an empty string if there
     * is none.
     */
    private fun firstNonBlank(vararg values: String?): String {
        for (v in values) {
            if (!v.isNullOrBlank()) return v.trim()
        }
        return ""
    }
}
