/*
 * Turns sales data into two complete French-language HTML pages: an A4 sales document built from
 * an InvoiceDoc with company and client maps, and a narrow receipt ticket built from a PosSaleDoc.
 * Each builder first works out derived amounts and assembles optional fragments as strings that
 * fall back to "" when their condition fails, then drops them all into one raw-string template.
 * Text values are passed through esc before insertion, amounts go through the shared two-decimal
 * French format, and dates are normalised by formatDate. The only state in the object is that
 * single formatter, which both builders and every helper share.
 */
package com.welmenix.manager26.data.sales

import com.welmenix.manager26.util.DocumentBarcodeEncoder
import com.welmenix.manager26.util.FrenchNumberWords
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Stateless apart from moneyFormat, so both builders can be called in any order and each call
 * returns a fresh HTML string.
 */
object SalesDocumentHtmlBuilder {

    /**
     * Formats with French grouping and a comma decimal separator, and always shows exactly two
     * decimals. For example, 1234.5 becomes "1 234,50" with a space-like grouping character. fmt,
     * fmtQty and fmtPercent all reuse this one instance.
     */
    private val moneyFormat: NumberFormat = NumberFormat.getNumberInstance(Locale.FRENCH).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }

    /**
     * Reads the company map keys societe, activite, adresse, telephone, website, photo_path, nif,
     * nis, rc, ai, rib and account_number. It reads phone, address, nif, nis, rc and ai from the
     * optional client map. A null client simply leaves those lines out.
     */
    fun buildA4Document(
        docTitle: String,
        company: Map<String, String>,
        client: Map<String, String>?,
        doc: InvoiceDoc,
        detailed: Boolean = true,
    ): String {
        val dateStr = formatDate(doc.date)
        val logoSrc = logoDataUri(company["photo_path"])
        // One numbered row per product, counting from 1, only when detailed is true and there is
        // at least one product. Otherwise a single summary row stands in for the whole table, so
        // detailed=true with an empty list still gets the summary.
        val rowsHtml = if (detailed && doc.products.isNotEmpty()) {
            doc.products.mapIndexed { index, product -> a4DetailedRow(index + 1, product) }.joinToString("")
        } else {
            a4SummaryRow(doc)
        }
        // A blank client name prints as "Passager", which is the same name the POS ticket treats
        // as "no client".
        val clientNameHtml = esc(doc.clientName.ifBlank { "Passager" })
        val clientPhoneText = esc(client?.get("phone").orEmpty())
        val clientAddressText = esc(client?.get("address").orEmpty())

        // A zero or negative stored total is rebuilt from its parts. For example, HT 1000 + TVA
        // 190 + stamp 10 gives 1200. This value feeds both the TOTAL TTC row and the amount in
        // words, so the two always agree.
        val totalTtc = if (doc.totalTtc > 0.0) {
            doc.totalTtc
        } else {
            doc.totalHt + doc.tvaAmount + doc.stampDuty
        }

        // The validity cell is added only when validUntil is non-blank. It sits between the
        // document number and payment mode cells, so the info grid shows three or four equal-width
        // cells.
        val validUntilBlock = if (!doc.validUntil.isBlank()) {
            """
            <div class="info-item">
                <span class="info-label">Validité :</span>
                <span class="info-value">${esc(formatDate(doc.validUntil))}</span>
            </div>
            """.trimIndent()
        } else {
            ""
        }

        // The note keeps its line breaks through white-space: pre-wrap rather than by inserting
        // tags.
        val noteBody = if (doc.note.isNotBlank()) {
            """<p style="margin: 0; font-size: 11px; line-height: 1.4; white-space: pre-wrap;">${esc(doc.note)}</p>"""
        } else {
            ""
        }
        // The observations box is always rendered, even with no note, so the totals table keeps
        // its place on the right of the flex row.
        val observationsBox = """
            <div class="observations-box">
                <h4>Observations :</h4>
                $noteBody
            </div>
        """.trimIndent()

        // Escaped once here because it is used twice in the footer: once to test for blank and
        // once as the printed text.
        val website = esc(company["website"].orEmpty())

        // Kept unescaped so the "STARTUP" fallback can be applied before esc in both the header
        // and the footer.
        val companyNameRaw = company["societe"].orEmpty()

        // The TIMBRE row appears only for a positive stamp duty, so documents without one show
        // just HT, TVA and TTC.
        val stampRow = if (doc.stampDuty > 0.0) {
            """
            <div class="total-row">
                <span class="total-label">TIMBRE</span>
                <span class="total-value">${fmt(doc.stampDuty)} DA</span>
            </div>
            """.trimIndent()
        } else {
            ""
        }

        return """
<!DOCTYPE html>
<html lang="fr">
<head>
<meta charset="UTF-8"/>
<meta name="viewport" content="width=794"/>
<title>${esc(docTitle)} ${esc(doc.invoiceNumber)}</title>
<style>
@page { size: 21cm 29.7cm; margin: 10mm; }
html, body { width: 794px; max-width: 794px; margin: 0; padding: 0; }
body { font-family: 'Segoe UI', Tahoma, Geneva, Verdana, sans-serif; font-size: 13px; color: #000; line-height: 1.2; background: #fff; }
.container { width: 794px; max-width: 794px; padding: 20px 24px 24px; background: #fff; box-sizing: border-box; }
.info-grid { display: flex; width: 100%; border-top: 2px solid #000; border-bottom: 2px solid #000; margin-bottom: 10px; padding: 5px 0; }
.info-item { flex: 1; text-align: center; border-right: 1px solid #000; }
.info-item:last-child { border-right: none; }
.info-label { display: block; font-weight: bold; margin-bottom: 2px; font-size: 11px; }
.info-value { display: block; font-weight: bold; font-size: 13px; }
table { width: 100%; border-collapse: collapse; margin-top: 10px; table-layout: fixed; }
th { border: 1px solid #000; padding: 6px; background-color: #d1d5db; font-weight: bold; text-transform: uppercase; font-size: 11px; }
td { border: 1px solid #000; padding: 4px; font-size: 12px; }
.totals-wrapper { width: 100%; display: flex; justify-content: space-between; align-items: flex-start; margin-top: 20px; gap: 16px; }
.totals-table { width: 300px; border: 1px solid #000; margin-left: auto; }
.total-row { display: flex; justify-content: space-between; padding: 4px 8px; font-weight: bold; }
.total-row.footer { background-color: #eee; border-top: 1px solid #000; font-size: 15px; }
.total-label { flex: 1; text-align: right; padding-right: 20px; text-transform: uppercase; }
.total-value { width: 120px; text-align: right; }
.observations-box { flex: 1; min-height: 48px; border: 1px solid #000; padding: 10px; background: #f9fafb; }
.observations-box h4 { margin: 0 0 5px 0; font-size: 11px; text-transform: uppercase; color: #666; font-weight: 900; }
.amount-in-words { margin-top: 20px; padding: 10px; border: 1px solid #000; background: #f9fafb; }
.amount-in-words-label { margin: 0; font-weight: 800; font-size: 11px; text-transform: uppercase; color: #666; }
.amount-in-words-value { margin: 5px 0 0 0; font-weight: 900; font-size: 14px; text-transform: uppercase; color: #000; border-bottom: 2px solid #000; display: inline-block; }
.page-footer { margin-top: 24px; text-align: center; font-size: 10px; color: #666; padding-bottom: 8px; }
.page-footer-website { font-weight: 900; color: #1d4ed8; margin-top: 5px; font-size: 11px; }
.barcode-section { margin: 12px auto 8px; text-align: center; width: 100%; }
.barcode-img { max-width: 280px; width: 100%; height: auto; display: block; margin: 0 auto; }
.barcode-label { font-size: 12px; margin-top: 6px; font-family: Consolas, monospace; letter-spacing: 0.5px; }
</style>
</head>
<body>
<div class="container">
    <div style="display: flex; justify-content: space-between; align-items: flex-start; margin-bottom: 20px;">
        <div style="flex: 1;">
            ${if (logoSrc.isNotBlank()) """<img src="$logoSrc" alt="Logo" style="max-height: 86px; display: block;"/>""" else ""}
            <h1 style="margin: 5px 0 0 0; font-size: 15px; font-weight: 900; text-transform: uppercase;">${esc(companyNameRaw.ifBlank { "STARTUP" })}</h1>
        </div>
        <div style="margin: 0; text-align: center; flex: 2;">
            <h2 style="margin: 0; font-size: 28px; font-weight: 800; text-transform: uppercase;">${esc(docTitle)}</h2>
        </div>
        <div style="flex: 1;"></div>
    </div>

    <div class="info-grid">
        <div class="info-item">
            <span class="info-label">Date :</span>
            <span class="info-value">${esc(dateStr)}</span>
        </div>
        <div class="info-item">
            <span class="info-label">N° Document :</span>
            <span class="info-value">${esc(doc.invoiceNumber)}</span>
        </div>
        $validUntilBlock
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
                <span style="font-size: 12px; font-weight: bold; color: #666; text-transform: uppercase;">DESTINATAIRE :</span>
                <h2 style="margin: 0; font-size: 18px; font-weight: 900; text-transform: uppercase;">$clientNameHtml</h2>
            </div>
            ${if (clientAddressText.isNotBlank()) """<p style="margin: 2px 0; font-size: 13px; font-weight: 600; text-transform: uppercase;">$clientAddressText</p>""" else ""}
            ${if (clientPhoneText.isNotBlank()) """<p style="margin: 2px 0; font-size: 13px; font-weight: 600;">TEL: $clientPhoneText</p>""" else ""}
            <div style="margin-top: 5px; font-size: 12px; color: #333; line-height: 1.4;">
                ${taxLine("NIF", client?.get("nif"))}
                ${taxLine("NIS", client?.get("nis"))}
                ${taxLine("RC", client?.get("rc"))}
                ${taxLine("AI", client?.get("ai"))}
            </div>
        </div>
    </div>

    <table>
        <thead>
            <tr>
                <th style="width: 5%; text-align: center;">#</th>
                <th style="width: 55%; text-align: left;">DÉSIGNATION</th>
                <th style="width: 15%; text-align: right;">PRIX UN.</th>
                <th style="width: 10%; text-align: center;">QTÉ</th>
                <th style="width: 15%; text-align: right;">TOTAL HT</th>
            </tr>
        </thead>
        <tbody>
            $rowsHtml
        </tbody>
    </table>

    <div class="totals-wrapper">
        $observationsBox
        <div class="totals-table">
            <div class="total-row">
                <span class="total-label">SUBTOTAL HT</span>
                <span class="total-value">${fmt(doc.totalHt)} DA</span>
            </div>
            <div class="total-row">
                <span class="total-label">TVA (${fmtPercent(doc.taxRate)}%)</span>
                <span class="total-value">${fmt(doc.tvaAmount)} DA</span>
            </div>
            $stampRow
            <div class="total-row footer">
                <span class="total-label">TOTAL TTC</span>
                <span class="total-value">${fmt(totalTtc)} DA</span>
            </div>
        </div>
    </div>

    <div class="amount-in-words">
        <p class="amount-in-words-label">La présente facture est arrêtée à la somme de :</p>
        <p class="amount-in-words-value">${FrenchNumberWords.amountInWordsDzd(totalTtc).uppercase(Locale.FRENCH)}</p>
    </div>

    <div class="page-footer">
        ${DocumentBarcodeEncoder.htmlSection(doc.invoiceNumber, false, ::esc)}
        <div>Document de vente — © ${Calendar.getInstance().get(Calendar.YEAR)} — ${esc(companyNameRaw.ifBlank { "STARTUP" })}</div>
        ${if (website.isNotBlank()) """<div class="page-footer-website">$website</div>""" else ""}
    </div>
</div>
</body>
</html>
        """.trimIndent()
    }

    /**
     * Reads societe and photo_path from the company map. Amounts shown on the ticket come from the
     * sale's stored totals plus the discount recomputed by discountAmount.
     */
    fun buildPosTicket(company: Map<String, String>, sale: PosSaleDoc): String {
        val logoSrc = logoDataUri(company["photo_path"])
        val dateStr = formatDate(sale.date)
        // Without positive line totals, rebuild the gross amount from the net total and the deductions
        val itemsSubtotal = sale.products.sumOf { it.total }.takeIf { it > 0 }
        // Example: net 900 with a fixed discount of 100 and a redeemed loyalty discount of 50
        // gives a subtotal of 1050. The loyalty amount is added back only when loyaltyRedeemed is
        // set.
        val grossSubtotal = itemsSubtotal ?: (sale.totalAmount + discountAmount(sale) + if (sale.loyaltyRedeemed) sale.loyaltyDiscount else 0.0)
        // This is the amount shown as "-x" on the discount row. It is computed separately from the
        // label, which shows the configured discount value instead.
        val totalDiscount = discountAmount(sale)
        // Clamped at zero so an underpaid sale, such as a credit sale, shows no change. For
        // example, 1000 received against 1200 due shows 0,00 rather than -200,00.
        val change = (sale.amountReceived - sale.totalAmount).coerceAtLeast(0.0)

        // Each line shows its line total, not its unit price. The "Nx" prefix appears only above
        // one unit: 3.0 prints "3x", 2.5 prints "2,50x", and 1 or less prints no prefix.
        val rowsHtml = sale.products.joinToString(separator = "") { product ->
            val qtyPrefix = if (product.quantity > 1.0) {
                "<b>${fmtQty(product.quantity)}x</b> "
            } else {
                ""
            }
            """
            <div class="product-row">
                <span class="designation">$qtyPrefix${esc(product.designation)}</span>
                <span class="price">${fmt(product.total)}</span>
            </div>
            """.trimIndent()
        }

        // Shown only for a positive manualDiscount. Any discountType other than "fixed" is
        // labelled as a percentage. For example, 10% on lines totalling 2000 reads "Remise (10%)"
        // with "-200,00".
        val discountRow = if (sale.manualDiscount > 0.0) {
            val label = if (sale.discountType == "fixed") {
                "Remise (${fmt(sale.manualDiscount)} ${esc(sale.currency)})"
            } else {
                "Remise (${fmtPercent(sale.manualDiscount)}%)"
            }
            """
            <div class="amount-row">
                <span>$label</span>
                <span>-${fmt(totalDiscount)}</span>
            </div>
            """.trimIndent()
        } else {
            ""
        }

        // Needs both the redeemed flag and a positive amount, so a flagged sale with a zero
        // discount shows no loyalty row.
        val loyaltyRow = if (sale.loyaltyRedeemed && sale.loyaltyDiscount > 0.0) {
            """
            <div class="amount-row" style="color: #16a34a; font-weight: bold;">
                <span>Fidélité</span>
                <span>-${fmt(sale.loyaltyDiscount)}</span>
            </div>
            """.trimIndent()
        } else {
            ""
        }

        // Hidden for a blank name or for "Passager" in any letter case, which is the default
        // walk-in name.
        val clientRow = if (sale.clientName.isNotBlank() && !sale.clientName.equals("Passager", ignoreCase = true)) {
            """
            <div class="date-row">
                <span><b>Client:</b> ${esc(sale.clientName)}</span>
            </div>
            """.trimIndent()
        } else {
            ""
        }

        val creditBanner = if (sale.isCreditSale) {
            """<div class="credit-notice">VENTE À CRÉDIT</div>"""
        } else {
            ""
        }

        // Escaping comes before the newline replacement so the inserted <br/> tags are not
        // themselves turned into &lt;br/&gt;.
        val noteBlock = if (sale.ticketNoteEnabled && sale.ticketNote.isNotBlank()) {
            """
            <div class="note">${esc(sale.ticketNote).replace("\n", "<br/>")}</div>
            """.trimIndent()
        } else {
            ""
        }

        // The body is capped at 76mm wide for receipt paper. The extra 22mm of bottom padding
        // leaves blank space after the barcode. Order of amounts: subtotal, discount, loyalty,
        // net, received, change, then the credit banner.
        return """
<!DOCTYPE html>
<html lang="fr">
<head>
<meta charset="UTF-8"/>
<meta name="viewport" content="width=device-width, initial-scale=1.0"/>
<title>Ticket de caisse ${esc(sale.invoiceNumber)}</title>
<style>
html, body { margin: 0; padding: 0; box-sizing: border-box; background: #fafbfb; }
* { box-sizing: border-box; }
body {
  font-family: Arial, Helvetica, sans-serif;
  font-size: 13.8px;
  color: #000;
  max-width: 76mm;
  margin: 0 auto;
  padding: 10px 8px 22mm;
}
.header { text-align: center; margin-bottom: 6px; }
.logo { display: block; margin: 0 auto 5px; max-width: 54mm; max-height: 22mm; object-fit: contain; }
.company-name { text-align: center; font-size: 11.5px; color: #333; margin-bottom: 3px; }
.title { text-align: center; font-size: 17px; font-weight: 700; text-decoration: underline; margin-bottom: 10px; }
.dashed { border: none; border-top: 1px dashed #999; margin: 7px 0; }
.product-row { display: flex; justify-content: space-between; align-items: flex-start; margin: 5px 0; font-size: 12.65px; line-height: 1.35; }
.designation { flex: 1; padding-right: 8px; overflow-wrap: break-word; }
.price { font-family: Consolas, monospace; font-weight: 600; white-space: nowrap; text-align: right; }
.date-row { display: flex; justify-content: space-between; margin: 4px 0; font-size: 12.65px; }
.amount-row { display: flex; justify-content: space-between; margin: 5px 0; font-size: 12.65px; }
.amount-row.total { font-weight: 700; font-size: 15px; margin-top: 6px; border-top: 1.5px solid #333; padding-top: 6px; }
.credit-notice { text-align: center; font-weight: bold; color: red; border: 2px solid red; padding: 4px; margin: 8px 0; font-size: 14px; text-transform: uppercase; }
.footer { text-align: center; margin-top: 12px; font-size: 11.9px; font-weight: 600; }
.note { text-align: center; font-size: 11.5px; margin: 8px 0 0; font-style: italic; line-height: 1.35; white-space: pre-wrap; border-top: 1px dashed #999; padding-top: 6px; }
.preview-wrap { background: #fff; border: 1px solid #c9cccf; padding: 12px; margin: 0 auto; }
.barcode-section { text-align: center; margin: 12px 0 4px; width: 100%; }
.barcode-img { max-width: 54mm; width: 100%; height: auto; display: block; margin: 0 auto; }
.barcode-label { font-size: 11px; margin-top: 4px; font-family: Consolas, monospace; }
</style>
</head>
<body>
<div class="preview-wrap">
<div class="header">
  ${if (logoSrc.isNotBlank()) """<img class="logo" src="$logoSrc" alt="Logo"/>""" else ""}
  <div class="company-name">${esc(company["societe"].orEmpty().ifBlank { "SHOP NAME" })}</div>
</div>
<div class="title">Ticket de caisse</div>
<hr class="dashed"/>
<div class="date-row"><span><b>Date</b> ${esc(dateStr)}</span></div>
<div class="date-row"><span><b>N°</b> ${esc(sale.invoiceNumber)}</span></div>
$clientRow
<hr class="dashed"/>
$rowsHtml
<hr class="dashed"/>
<div class="amount-row"><span>Sous-total</span><span>${fmt(grossSubtotal)}</span></div>
$discountRow
$loyaltyRow
<div class="amount-row total"><span>NET À PAYER</span><span>${fmt(sale.totalAmount)} ${esc(sale.currency)}</span></div>
<div class="amount-row"><span>Reçu</span><span>${fmt(sale.amountReceived)}</span></div>
<div class="amount-row"><span>Monnaie</span><span><b>${fmt(change)}</b></span></div>
$creditBanner
<hr class="dashed"/>
<div class="footer">Merci de votre visite</div>
$noteBlock
${DocumentBarcodeEncoder.htmlSection(sale.invoiceNumber, true, ::esc)}
</div>
</body>
</html>
        """.trimIndent()
    }

    /**
     * A zero unit price or total leaves its cell empty instead of printing 0,00. For "m2" and
     * "meter" products a line under the name shows the measurements and the resulting quantity.
     */
    private fun a4DetailedRow(index: Int, product: ProductLine): String {
        val unitPrice = if (product.unitPrice == 0.0) "" else fmt(product.unitPrice)
        val totalPrice = if (product.total == 0.0) "" else fmt(product.total)
        val isMeter = product.productType == "m2" || product.productType == "meter"
        val uomHtml = if (isMeter) {
            // Area for m2 is length × width, for example 2 × 1.5 printing "2 x 1,50 (3 m²)". A
            // meter product shows only its length, for example "4 (4 m)".
            val q = if (product.productType == "m2") product.length * product.width else product.length
            val unitLabel = if (product.productType == "m2") "m²" else "m"
            val dims = if (product.productType == "m2") {
                "x ${fmtQty(product.width)}"
            } else {
                ""
            }
            """
            <div style="font-size: 10px; color: #555; margin-top: 2px;">
                ${fmtQty(product.length)} $dims
                (<strong>${fmtQty(q)}</strong> $unitLabel)
            </div>
            """.trimIndent()
        } else {
            ""
        }
        // The description line is added only when non-blank, so plain products show just their
        // bold name.
        val descHtml = if (product.description.isNotBlank()) {
            """<div style="font-size: 10px; color: #666; font-style: italic;">${esc(product.description)}</div>"""
        } else {
            ""
        }
        return """
        <tr>
            <td style="text-align: center;">$index</td>
            <td>
                <div style="font-weight: bold;">${esc(product.designation)}</div>
                $descHtml
                $uomHtml
            </td>
            <td style="text-align: right;">$unitPrice</td>
            <td style="text-align: center;">${fmtQty(product.quantity)}</td>
            <td style="text-align: right;">$totalPrice</td>
        </tr>
        """.trimIndent()
    }

    /**
     * Shows the whole document as one line of quantity 1 priced at totalHt, so the table agrees
     * with SUBTOTAL HT. The first product's name and description are used when present, and French
     * defaults otherwise.
     */
    private fun a4SummaryRow(doc: InvoiceDoc): String {
        val firstProduct = doc.products.firstOrNull()
        val description = firstProduct?.designation?.takeIf { it.isNotBlank() } ?: "Vente de Marchandises"
        val bulletDescription = firstProduct?.description?.takeIf { it.isNotBlank() } ?: "Selon détails ci-joints."
        return """
        <tr>
            <td style="text-align: center;">1</td>
            <td style="padding: 10px; height: 100px; vertical-align: top;">
                <div style="font-weight: bold;">Objet : ${esc(description)}</div>
                <div style="font-size: 9pt; color: #64748b; margin-top: 4px;">${esc(bulletDescription)}</div>
            </td>
            <td style="text-align: right;">${fmt(doc.totalHt)}</td>
            <td style="text-align: center;">1</td>
            <td style="text-align: right; font-weight: bold;">${fmt(doc.totalHt)}</td>
        </tr>
        """.trimIndent()
    }

    /**
     * A "fixed" discount is returned as entered. Any other type is a percentage of the summed line
     * totals; for example, 15 on lines totalling 400 gives 60. Zero or negative discounts
     * short-circuit to 0.
     */
    private fun discountAmount(sale: PosSaleDoc): Double {
        if (sale.manualDiscount <= 0.0) return 0.0
        val gross = sale.products.sumOf { it.total }
        return if (sale.discountType == "fixed") {
            sale.manualDiscount
        } else {
            sale.manualDiscount * gross / 100.0
        }
    }

    /**
     * Only an inline data: URI is kept, after trimming. File paths, URLs, null or blank all give
     * "", which makes both builders omit the img tag.
     */
    private fun logoDataUri(path: String?): String {
        val value = path?.trim().orEmpty()
        return if (value.startsWith("data:")) value else ""
    }

    /**
     * Null or blank values produce nothing, so absent tax identifiers leave no empty label behind.
     * The label is inserted as given; only the value is escaped.
     */
    private fun taxLine(label: String, value: String?): String {
        if (value.isNullOrBlank()) return ""
        return """<div><span style="font-weight: 800;">$label :</span> ${esc(value)}</div>"""
    }

    /**
     * Tries each pattern in order with the input trimmed, and the first that parses is reprinted
     * as dd/MM/yyyy. A parse exception is swallowed by runCatching and the next pattern is tried.
     * The return inside the lambda leaves formatDate itself. If no pattern parses, the raw string
     * comes back unchanged.
     */
    private fun formatDate(raw: String): String {
        if (raw.isBlank()) return ""
        val patterns = listOf("yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss", "dd/MM/yyyy")
        for (pattern in patterns) {
            runCatching {
                val parsed = SimpleDateFormat(pattern, Locale.US).parse(raw.trim()) ?: return@runCatching null
                return SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).format(parsed)
            }
        }
        return raw
    }

    /**
     * Always two decimals, so a whole amount such as 500.0 prints "500,00".
     */
    private fun fmt(value: Double): String = moneyFormat.format(value)

    /**
     * Whole values print without decimals, so 3.0 prints "3". Fractional values fall back to two
     * decimals, so 2.5 prints "2,50".
     */
    private fun fmtQty(value: Double): String {
        return if (value % 1.0 == 0.0) {
            value.toLong().toString()
        } else {
            moneyFormat.format(value)
        }
    }

    /**
     * Same rule as fmtQty for tax and discount rates: 19.0 prints "19" and 9.5 prints "9,50".
     */
    private fun fmtPercent(value: Double): String {
        return if (value % 1.0 == 0.0) {
            value.toLong().toString()
        } else {
            moneyFormat.format(value)
        }
    }

    /**
     * The ampersand must be replaced first. If it came later, the "&" inside "&lt;" would be
     * escaped again and show up as "&amp;lt;".
     */
    private fun esc(value: String): String {
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
    }

    /**
     * Returns the first non-null, non-blank argument, trimmed, or "" when none qualify. For
     * example, a blank rib with account_number " 123 " gives "123".
     */
    private fun firstNonBlank(vararg values: String?): String {
        for (value in values) {
            if (!value.isNullOrBlank()) return value.trim()
        }
        return ""
    }
}
