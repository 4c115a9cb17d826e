/*
 * Builds complete, self-contained HTML pages with inline CSS for two printable A4 documents: a
 * supplier purchase invoice from a PurchaseInvoiceDoc plus company and supplier maps, and an
 * expense voucher from an ExpenseDoc. Both public builders gather their values first, pass free
 * text through esc, and format dates and amounts through the shared private helpers. They then
 * interpolate everything into one raw-string template and return the string; nothing is rendered
 * or written here. The only state shared between calls is moneyFormat, which fmt, fmtQty and
 * fmtPercent all use.
 */
package com.welmenix.manager26.data.purchases

import com.welmenix.manager26.data.sales.ProductLine
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PurchaseDocumentHtmlBuilder {

    /**
     * French-locale number format fixed to exactly two decimals with French grouping, so 1234.5
     * prints as "1 234,50" with a space-like grouping character. It is created once and reused by
     * every amount, quantity and percentage call.
     */
    private val moneyFormat = NumberFormat.getNumberInstance(Locale.FRENCH).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }

    /**
     * Reads company keys photo_path, societe, activite, adresse, telephone, nif, nis, rc, ai, rib
     * and account_number, and supplier keys phone, address, nif, nis, rc and ai. A missing key
     * gives an empty value or hides that line; a null supplier blanks the whole supplier side
     * except the name.
     */
    fun buildA4PurchaseDocument(
        docTitle: String,
        company: Map<String, String>,
        supplier: Map<String, String>?,
        doc: PurchaseInvoiceDoc,
    ): String {
        val date = esc(formatDate(doc.date))
        // Only an inline data: URI is kept; any other path yields an empty string, and the
        // template then leaves out the img tag entirely.
        val logo = logoDataUri(company["photo_path"])
        // The displayed supplier name comes from the document, not the supplier map, and falls
        // back to "Fournisseur" when blank.
        val supplierName = esc(doc.supplierName.ifBlank { "Fournisseur" })
        // Escaping happens before the later isNotBlank tests, which still work because esc leaves
        // an empty string empty.
        val supplierPhone = esc(supplier?.get("phone") ?: "")
        val supplierAddress = esc(supplier?.get("address") ?: "")

        // Product rows are numbered from 1. With no product lines, a single synthetic row carrying
        // totalHt is used instead, so the table body is never empty.
        val productsContent = when {
            doc.products.isNotEmpty() -> doc.products.mapIndexed { index, item -> buildProductRow(index + 1, item) }.joinToString("")
            else -> buildSummaryRow(doc)
        }

        val totalHt = doc.totalHt
        val stamp = doc.stampDuty
        // A positive stored TTC is used as is; otherwise it is recomputed, e.g. HT 1000, TVA 190
        // and stamp 10 give 1200.
        val totalTtc = if (doc.totalTtc > 0) doc.totalTtc else totalHt + doc.tvaAmount + stamp
        // The observations block is produced only for a non-blank note; pre-wrap keeps the note's
        // own line breaks.
        val noteHtml =
            if (doc.note.isNotBlank()) {
                """
            <div style="border: 1px solid #000; padding: 10px; border-radius: 4px; background-color: #f9fafb;">
                <h4 style="margin: 0 0 5px 0; font-size: 11px; text-transform: uppercase; color: #666;">Observations :</h4>
                <p style="margin: 0; font-size: 11px; line-height: 1.4; white-space: pre-wrap;">${esc(doc.note)}</p>
            </div>
            """.trimIndent()
            } else {
                ""
            }
        // The stamp-duty row appears only when the stamp is positive, so a zero stamp leaves the
        // totals box without a TIMBRE line.
        val stampHtml =
            if (stamp > 0) {
                """
            <div class="total-row">
                <span class="total-label">TIMBRE</span>
                <span class="total-value">${fmt(stamp)} DA</span>
            </div>
            """.trimIndent()
            } else {
                ""
            }

        // The template's own lines start at column zero, so trimIndent here mainly drops the
        // leading and trailing blank lines. The RIB line uses rib, or account_number when rib is
        // blank. The TVA label shows a whole rate without decimals, so 19.0 prints as "19" and 9.5
        // as "9,50".
        return """
<!DOCTYPE html>
<html lang="fr">
<head>
<meta charset="UTF-8"/>
<meta name="viewport" content="width=device-width, initial-scale=1.0"/>
<title>${esc(docTitle)} ${esc(doc.referenceNumber)}</title>
<style>
@page { size: A4; margin: 10mm; }
body { font-family: 'Segoe UI', Tahoma, Geneva, Verdana, sans-serif; font-size: 13px; margin: 0; color: #000; line-height: 1.2; background: #f3f4f6; }
.container { padding: 20px; background: #fff; max-width: 210mm; margin: 0 auto; min-height: 297mm; box-sizing: border-box; }
.info-grid { display: flex; width: 100%; border-top: 2px solid #000; border-bottom: 2px solid #000; margin-bottom: 10px; padding: 5px 0; }
.info-item { flex: 1; text-align: center; border-right: 1px solid #000; }
.info-item:last-child { border-right: none; }
.info-label { display: block; font-weight: bold; margin-bottom: 2px; font-size: 11px; }
.info-value { display: block; font-weight: bold; font-size: 13px; }
table { width: 100%; border-collapse: collapse; margin-top: 10px; }
th { border: 1px solid #000; padding: 6px; background-color: #d1d5db; font-weight: bold; text-transform: uppercase; font-size: 11px; }
td { border: 1px solid #000; padding: 4px; font-size: 12px; }
.totals-wrapper { width: 100%; display: flex; justify-content: space-between; align-items: flex-start; margin-top: 20px; gap: 16px; }
.totals-table { width: 300px; border: 1px solid #000; margin-left: auto; }
.total-row { display: flex; justify-content: space-between; padding: 4px 8px; font-weight: bold; }
.total-row.footer { background-color: #eee; border-top: 1px solid #000; font-size: 15px; }
.total-label { flex: 1; text-align: right; padding-right: 20px; text-transform: uppercase; }
.total-value { width: 120px; text-align: right; }
</style>
</head>
<body>
<div class="container">
    <div style="display: flex; justify-content: space-between; align-items: flex-start; margin-bottom: 20px;">
        <div style="flex: 1;">
            ${if (logo.isNotBlank()) """<img src="${esc(logo)}" alt="Logo" style="max-height: 86px; display: block;"/>""" else ""}
            <h1 style="margin: 5px 0 0 0; font-size: 15px; font-weight: 900; text-transform: uppercase;">${esc(company["societe"].orEmpty().ifBlank { "STARTUP" })}</h1>
        </div>
        <div style="margin: 0; text-align: center; flex: 2;">
            <h2 style="margin: 0; font-size: 28px; font-weight: 800; text-transform: uppercase;">${esc(docTitle)}</h2>
        </div>
        <div style="flex: 1;"></div>
    </div>

    <div class="info-grid">
        <div class="info-item">
            <span class="info-label">Date :</span>
            <span class="info-value">$date</span>
        </div>
        <div class="info-item">
            <span class="info-label">N° Document :</span>
            <span class="info-value">${esc(doc.referenceNumber)}</span>
        </div>
        <div class="info-item" style="border-right: none;">
            <span class="info-label">Mode :</span>
            <span class="info-value">${esc(doc.paymentMethod.ifBlank { "-" })}</span>
        </div>
    </div>

    <div style="display: flex; justify-content: space-between; margin-bottom: 20px;">
        <div style="flex: 1; padding-right: 20px;">
            <p style="margin: 0; font-weight: bold; font-size: 14px;">${esc(company["activite"].orEmpty())}</p>
            <p style="margin: 2px 0;">${esc(company["adresse"].orEmpty())}</p>
            <p style="margin: 2px 0;">TEL: ${esc(company["telephone"].orEmpty())}</p>
            <div style="margin-top: 5px; font-size: 11px; color: #333; line-height: 1.4;">
                ${taxLine("NIF", company["nif"])}
                ${taxLine("NIS", company["nis"])}
                ${taxLine("RC", company["rc"])}
                ${taxLine("AI", company["ai"])}
                ${taxLine("RIB", firstNonBlank(company["rib"], company["account_number"]))}
            </div>
        </div>
        <div style="flex: 1; padding-left: 20px; border-left: 1px solid #eee;">
            <div style="margin-bottom: 5px;">
                <span style="font-size: 12px; font-weight: bold; color: #666; text-transform: uppercase;">FOURNISSEUR :</span>
                <h2 style="margin: 0; font-size: 18px; font-weight: 900; text-transform: uppercase;">$supplierName</h2>
            </div>
            ${if (supplierAddress.isNotBlank()) "<p style=\"margin: 2px 0; font-size: 13px; font-weight: 600; text-transform: uppercase;\">$supplierAddress</p>" else ""}
            ${if (supplierPhone.isNotBlank()) "<p style=\"margin: 2px 0; font-size: 13px; font-weight: 600;\">TEL: $supplierPhone</p>" else ""}
            <div style="margin-top: 5px; font-size: 12px; color: #333; line-height: 1.4;">
                ${taxLine("NIF", supplier?.get("nif"))}
                ${taxLine("NIS", supplier?.get("nis"))}
                ${taxLine("RC", supplier?.get("rc"))}
                ${taxLine("AI", supplier?.get("ai"))}
            </div>
        </div>
    </div>

    <table>
        <thead>
            <tr>
                <th style="width: 5%; text-align: center;">#</th>
                <th style="width: 55%; text-align: left;">DÉSIGNATION</th>
                <th style="width: 15%; text-align: right;">P.U HT</th>
                <th style="width: 10%; text-align: center;">QTÉ</th>
                <th style="width: 15%; text-align: right;">TOTAL HT</th>
            </tr>
        </thead>
        <tbody>$productsContent</tbody>
    </table>

    <div class="totals-wrapper">
        <div style="flex: 1; max-width: 50%;">$noteHtml</div>
        <div class="totals-table">
            <div class="total-row">
                <span class="total-label">SUBTOTAL HT</span>
                <span class="total-value">${fmt(totalHt)} DA</span>
            </div>
            <div class="total-row">
                <span class="total-label">TVA (${fmtPercent(doc.taxRate)}%)</span>
                <span class="total-value">${fmt(doc.tvaAmount)} DA</span>
            </div>
            $stampHtml
            <div class="total-row footer">
                <span class="total-label">TOTAL TTC</span>
                <span class="total-value">${fmt(totalTtc)} DA</span>
            </div>
        </div>
    </div>
</div>
</body>
</html>
        """.trimIndent()
    }

    /**
     * Produces a single-amount voucher. The category is translated to a French label, and blank
     * number, payment method or description fields are shown as "-".
     */
    fun buildExpenseVoucher(
        company: Map<String, String>,
        expense: ExpenseDoc,
    ): String {
        // The label may be the caller's raw text for unknown categories, so it is still passed
        // through esc in the template.
        val categoryLabel = expenseCategoryLabel(expense.category)
        val date = esc(formatDate(expense.date))

        // The "Édité le" line is stamped with the current clock, so two renders of the same
        // expense can differ.
        return """
<!DOCTYPE html>
<html lang="fr">
<head>
<meta charset="UTF-8"/>
<meta name="viewport" content="width=device-width, initial-scale=1.0"/>
<title>Dépense ${esc(expense.expenseNumber)}</title>
<style>
@page { size: A4; margin: 15mm; }
body { font-family: Arial, Helvetica, sans-serif; font-size: 12px; margin: 0; color: #000; background: #f3f4f6; }
.container { padding: 24px; background: #fff; max-width: 210mm; margin: 0 auto; min-height: 280mm; box-sizing: border-box; }
.header { text-align: center; border-bottom: 2px solid #000; padding-bottom: 16px; margin-bottom: 24px; }
.header h1 { margin: 0; font-size: 22px; text-transform: uppercase; letter-spacing: 1px; }
.header p { margin: 6px 0 0; font-size: 11px; color: #333; }
.info-block { border: 1px solid #000; padding: 16px; margin-bottom: 20px; }
.info-row { display: flex; justify-content: space-between; margin: 8px 0; font-size: 13px; }
.info-row .label { font-weight: bold; color: #444; text-transform: uppercase; font-size: 11px; }
.amount-box { border: 2px solid #000; padding: 20px; text-align: center; margin-top: 30px; }
.amount-box .label { font-size: 12px; text-transform: uppercase; font-weight: bold; }
.amount-box .value { font-size: 28px; font-weight: 900; margin-top: 8px; }
.note { margin-top: 24px; padding: 12px; border: 1px dashed #999; font-size: 12px; white-space: pre-wrap; }
</style>
</head>
<body>
<div class="container">
    <div class="header">
        <h1>Pièce de dépense</h1>
        <p>${esc(company["societe"].orEmpty().ifBlank { "Entreprise" })}</p>
        <p>Édité le ${formatDateToday()}</p>
    </div>
    <div class="info-block">
        <div class="info-row"><span class="label">N° pièce</span><span>${esc(expense.expenseNumber.ifBlank { "-" })}</span></div>
        <div class="info-row"><span class="label">Date</span><span>$date</span></div>
        <div class="info-row"><span class="label">Catégorie</span><span>${esc(categoryLabel)}</span></div>
        <div class="info-row"><span class="label">Mode paiement</span><span>${esc(expense.paymentMethod.ifBlank { "-" })}</span></div>
        <div class="info-row"><span class="label">Description</span><span>${esc(expense.description.ifBlank { "-" })}</span></div>
    </div>
    <div class="amount-box">
        <div class="label">Montant</div>
        <div class="value">${fmt(expense.amount)} DA</div>
    </div>
    ${if (expense.note.isNotBlank()) "<div class=\"note\"><b>Note :</b> ${esc(expense.note)}</div>" else ""}
</div>
</body>
</html>
        """.trimIndent()
    }

    /**
     * The line total is printed from product.total as given, not recomputed from unitPrice times
     * quantity. Only the designation needs escaping; the other cells are numbers formatted here.
     */
    private fun buildProductRow(index: Int, product: ProductLine): String =
        """
        <tr>
            <td style="text-align: center;">$index</td>
            <td>${esc(product.designation)}</td>
            <td style="text-align: right;">${fmt(product.unitPrice)}</td>
            <td style="text-align: center;">${fmtQty(product.quantity)}</td>
            <td style="text-align: right;">${fmt(product.total)}</td>
        </tr>
        """.trimIndent()

    /**
     * The fallback row shows totalHt as both unit price and line total, with quantity 1, so it
     * matches the SUBTOTAL HT line.
     */
    private fun buildSummaryRow(doc: PurchaseInvoiceDoc): String =
        """
        <tr>
            <td style="text-align: center;">1</td>
            <td style="padding: 10px; vertical-align: top;">
                <div style="font-weight: bold;">Achat fournisseur</div>
            </td>
            <td style="text-align: right;">${fmt(doc.totalHt)}</td>
            <td style="text-align: center;">1</td>
            <td style="text-align: right; font-weight: bold;">${fmt(doc.totalHt)}</td>
        </tr>
        """.trimIndent()

    /**
     * Matching is case-insensitive through a Locale.ROOT lowercase, so "RENT" and "loyer" both
     * give "Loyer". Unknown values are returned unchanged in their original case, and a blank
     * value becomes a dash.
     */
    private fun expenseCategoryLabel(raw: String): String {
        return when (raw.lowercase(Locale.ROOT)) {
            "eau_elec", "utilities" -> "Eau / Électricité"
            "loyer", "rent" -> "Loyer"
            "taxes" -> "Taxes"
            "salaire", "salary" -> "Salaires"
            "autre", "other" -> "Autre"
            "marketing" -> "Marketing"
            "maintenance" -> "Maintenance"
            "transport" -> "Transport"
            else -> raw.ifBlank { "—" }
        }
    }

    /**
     * Trims the stored value; a null or non-data value gives an empty string.
     */
    private fun logoDataUri(photoPath: String?): String {
        val path = photoPath?.trim().orEmpty()
        return if (path.startsWith("data:")) path else ""
    }

    /**
     * A null or blank value returns an empty string so the whole line disappears. Only the value
     * is escaped; the label is inserted as given.
     */
    private fun taxLine(label: String, value: String?): String {
        if (value.isNullOrBlank()) return ""
        return """<div><span style="font-weight: 800;">$label :</span> ${esc(value)}</div>"""
    }

    /**
     * Patterns are tried in order, and the first one that parses is reformatted as dd/MM/yyyy.
     * DateFormat.parse reads only a leading prefix, so a date followed by a time also matches the
     * first pattern. Text no pattern accepts is returned unchanged; callers escape the result.
     */
    private fun formatDate(raw: String): String {
        if (raw.isBlank()) return ""
        val patterns = listOf("yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss", "dd/MM/yyyy")
        patterns.forEach { pattern ->
            val parsed = runCatching { SimpleDateFormat(pattern, Locale.US).parse(raw.trim()) }.getOrNull()
            // Because forEach is inline, this return exits formatDate itself, not just the lambda.
            if (parsed != null) return SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).format(parsed)
        }
        return raw
    }

    /**
     * Uses the device's current time and default time zone.
     */
    private fun formatDateToday(): String =
        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRENCH).format(Date())

    /**
     * Every money value goes through the shared two-decimal French format.
     */
    private fun fmt(value: Double): String = moneyFormat.format(value)

    /**
     * Whole quantities print without decimals, so 3.0 gives "3", while 2.5 gives "2,50" through
     * the money format.
     */
    private fun fmtQty(value: Double): String =
        if (value % 1.0 == 0.0) {
            value.toLong().toString()
        } else {
            moneyFormat.format(value)
        }

    /**
     * Uses the same whole-number test as fmtQty, applied to the tax rate in the TVA label.
     */
    private fun fmtPercent(value: Double): String =
        if (value % 1.0 == 0.0) {
            value.toLong().toString()
        } else {
            moneyFormat.format(value)
        }

    /**
     * The ampersand is replaced first so that the entities produced by the later replacements are
     * not escaped a second time.
     */
    private fun esc(value: String): String =
        value.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")

    /**
     * Returns the first argument that is neither null nor blank, trimmed, or an empty string when
     * none qualifies; a blank rib and " 123 " as account_number give "123".
     */
    private fun firstNonBlank(vararg values: String?): String =
        values.firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty()
}
