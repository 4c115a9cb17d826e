/*
 * Generates invented figures for the dashboard, the financial report, module lists and
 * sales-document previews, so screens can be filled without a server. Two random sources are used.
 * The shared `random` field feeds the dashboard, the report and most list rows; it is reseeded
 * from the clock at startup and by reset(). buildDemoSalesDoc instead seeds its own Random from
 * the kind and document id, so moduleList rows for sales kinds and salesPreview for the same kind
 * and id describe the same document. salesPreview turns that document into HTML through
 * SalesDocumentHtmlBuilder, using demoCompany as the seller data.
 */
package com.welmenix.manager26.data.demo

import com.welmenix.manager26.data.ListPagination
import com.welmenix.manager26.data.api.DashboardResponse
import com.welmenix.manager26.data.api.DashboardStats
import com.welmenix.manager26.data.api.FinancialReportData
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.api.ModuleListResponse
import com.welmenix.manager26.data.api.ProductSalesPoint
import com.welmenix.manager26.data.api.SalesRatePoint
import com.welmenix.manager26.data.sales.InvoiceDoc
import com.welmenix.manager26.data.sales.PosSaleDoc
import com.welmenix.manager26.data.sales.ProductLine
import com.welmenix.manager26.data.sales.SalesDocumentHtmlBuilder
import com.welmenix.manager26.data.sales.SalesDocumentPreviewData
import com.welmenix.manager26.ui.modules.ModuleDataKind
import kotlin.math.min
import kotlin.random.Random

object DemoDataProvider {

    /**
     * Shared mutable generator for every non-document draw; since the object is a singleton, each
     * call advances the same sequence, so results depend on how many draws earlier calls made.
     */
    private var random = Random(System.currentTimeMillis())
    const val DEMO_DESIGNATION = "demo"

    private val clientNames = listOf("Ahmed", "Fatima", "Karim", "Yasmine", "Omar", "Nadia", "Sofiane", "Leila")
    private val clientSuffixes = listOf("Trading", "SARL", "EURL", "Market", "Store", "Plus")
    private val supplierNames = listOf("Global Supply", "Atlas Grossiste", "Med Equipment", "Tech Import", "Fresh Foods Co")
    private val productNames = listOf("Ciment 50kg", "Peinture blanche 20L", "Câble électrique 2.5mm", "Smartphone X12", "Huile moteur 5W30", "Parquet chêne")
    private val serviceNames = listOf("Installation réseau", "Maintenance annuelle", "Formation staff", "Audit stock")
    private val categories = listOf("BTP", "Électronique", "Alimentaire", "Services")
    private val cities = listOf("Alger", "Oran", "Constantine", "Annaba", "Blida")
    private val expenseCategories = listOf("Loyer", "Transport", "Salaires", "Marketing", "Autre")
    private val expenseDescriptions = listOf("Loyer bureau", "Carburant livraison", "Annonce Facebook", "Fournitures bureau")
    private val deviceNames = listOf("iPhone 13", "Samsung A54", "HP Laptop", "Imprimante Canon")

    /**
     * Replaces the generator with one seeded from the current time; the seeded sales documents are
     * unaffected because they never read this field.
     */
    fun reset() {
        random = Random(System.currentTimeMillis())
    }

    /**
     * Every nextInt/nextDouble bound here is lower-inclusive and upper-exclusive, e.g.
     * totalCustomers falls in 80..419; all money values pass through round2.
     */
    fun dashboard(): DashboardResponse {
        val stats = DashboardStats(
            totalCustomers = random.nextInt(80, 420),
            totalSuppliers = random.nextInt(15, 85),
            todaySales = round2(random.nextDouble(50_000.0, 890_000.0)),
            todayPurchases = round2(random.nextDouble(20_000.0, 450_000.0)),
            totalExpenses = round2(random.nextDouble(5_000.0, 120_000.0)),
            totalDebts = round2(random.nextDouble(8_000.0, 185_000.0)),
            totalSuppliersDebts = round2(random.nextDouble(10_000.0, 95_000.0)),
            zakatEstimate = round2(random.nextDouble(2_000.0, 35_000.0))
        )
        // DashboardResponse is filled by position; salesRate() and productSales() draw from the
        // same shared generator after the stats, so their values follow on from it.
        return DashboardResponse(
            true,
            null,
            DEMO_DESIGNATION,
            "DEMO-26",
            null,
            stats,
            salesRate(),
            productSales()
        )
    }

    /**
     * The totals are built from the unrounded draws and each result is rounded once at the end, so
     * a rounded total can differ by a cent from the sum of its rounded parts.
     */
    fun financialReport(): FinancialReportData {
        val sales = random.nextDouble(500_000.0, 2_500_000.0)
        val purchases = random.nextDouble(200_000.0, 1_200_000.0)
        val expenses = random.nextDouble(50_000.0, 400_000.0)
        val capital = random.nextDouble(100_000.0, 800_000.0)
        val stock = random.nextDouble(150_000.0, 900_000.0)
        val taxes = random.nextDouble(10_000.0, 80_000.0)
        // workerPayments and zakatPaid are drawn separately below and are not part of
        // totalAllExpenses or netRevenue.
        val totalExpenses = purchases + expenses + taxes
        // Example: capital 100,000 + sales 500,000 + stock 150,000 = 750,000; with purchases
        // 200,000, expenses 50,000 and taxes 10,000 the expenses total is 260,000, giving
        // netRevenue 490,000.
        val totalCapital = capital + sales + stock
        // TVA and stamp are fixed 70/30 shares of taxes, so before rounding they add up to
        // totalTaxes; with taxes 10,000 they are 7,000 and 3,000.
        return FinancialReportData(
            capitalInjected = round2(capital),
            totalSales = round2(sales),
            stockPurchaseValueHt = round2(stock),
            totalCompanyCapital = round2(totalCapital),
            totalPurchases = round2(purchases),
            operationalExpenses = round2(expenses),
            workerPayments = round2(random.nextDouble(5_000.0, 60_000.0)),
            totalTvaSales = round2(taxes * 0.7),
            totalStampSales = round2(taxes * 0.3),
            totalTaxes = round2(taxes),
            zakatPaid = round2(random.nextDouble(1_000.0, 25_000.0)),
            totalAllExpenses = round2(totalExpenses),
            netRevenue = round2(totalCapital - totalExpenses)
        )
    }

    /**
     * Builds a fresh list on every call, filters it by search, then returns one page plus the
     * filtered count.
     */
    fun moduleList(
        kind: ModuleDataKind,
        page: Int,
        search: String?
    ): ModuleListResponse {
        // The item count and contents are redrawn each time, so two calls for pages 1 and 2 slice
        // different underlying lists.
        val all = buildItems(kind)
        // A null, empty or whitespace-only search keeps every item.
        val filtered = if (search.isNullOrBlank()) all
        else {
            // Matching is a case-insensitive substring test over the non-null fields below, e.g.
            // "cl-10" matches the code "CL-1005".
            val q = search.lowercase()
            all.filter { item ->
                listOfNotNull(
                    item.name,
                    item.code,
                    item.clientName,
                    item.invoiceNumber,
                    item.phone,
                    item.subtitle,
                    item.barcode,
                    item.ean,
                    item.shelf,
                    item.id.takeIf { it > 0 }?.toString()
                ).any { it.lowercase().contains(q) }
            }
        }
        val perPage = ListPagination.PAGE_SIZE
        // Page numbers below 1 are treated as page 1 for the offset; with a page size of 20, page
        // 3 gives start 40 and items 41 to 60.
        val start = (page.coerceAtLeast(1) - 1) * perPage
        // drop/take never throw: a start past the end yields an empty page, and a short last page
        // returns what remains.
        val pageItems = filtered.drop(start).take(perPage)
        // The response echoes the requested page number unchanged, even when it was coerced for
        // the offset.
        return ModuleListResponse(
            true,
            null,
            null,
            page,
            perPage,
            filtered.size,
            pageItems
        )
    }

    private fun buildItems(kind: ModuleDataKind): List<ModuleListItem> {
        // Between 18 and 47 items, each indexed from 1 so the index doubles as id and code suffix.
        val n = random.nextInt(18, 48)
        return (1..n).map { i -> itemFor(kind, i) }
    }

    // ModuleListItem is filled by position; values are drawn first so the random sequence stays the same.
    private fun itemFor(kind: ModuleDataKind, i: Int): ModuleListItem = when (kind) {
        // Client rows use codes CL-1001 upward; phone numbers take the form 0NNN NN NN NN with a
        // first group in 550..798 and the others in 10..98.
        ModuleDataKind.CLIENTS, ModuleDataKind.CLIENTS_DEBTS -> {
            val code = "CL-${1000 + i}"
            val name = "${pick(clientNames)} ${pick(clientSuffixes)}"
            val phone = "0${random.nextInt(550, 799)} ${random.nextInt(10, 99)} ${random.nextInt(10, 99)} ${random.nextInt(10, 99)}"
            val city = pick(cities)
            val montant = round2(random.nextDouble(0.0, 120_000.0))
            val dette = round2(random.nextDouble(0.0, 85_000.0))
            val credit = round2(random.nextDouble(0.0, 200_000.0))
            val status = if (random.nextBoolean()) "actif" else "inactif"
            ModuleListItem(
                i, code, name, null, phone,
                null, null, null, null, null, null, null, null,
                city, null, null, null, montant, null, credit, dette, null, status,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null,
                null
            )
        }
        // Values are drawn inline in argument order, which Kotlin evaluates left to right, so
        // moving an argument changes which random value each field receives.
        ModuleDataKind.SUPPLIERS, ModuleDataKind.SUPPLIERS_DEBTS -> ModuleListItem(
            i, "FR-${2000 + i}", pick(supplierNames), null,
            "0${random.nextInt(550, 799)} ${random.nextInt(10, 99)} ${random.nextInt(10, 99)} ${random.nextInt(10, 99)}",
            null, null, null, null, null, null, null, null, null, null,
            null, null,
            round2(random.nextDouble(0.0, 95_000.0)), null, null,
            round2(random.nextDouble(0.0, 70_000.0)),
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null
        )
        // The barcode comes from nextLong over 1,000,000,000,000 up to but not including
        // 9,999,999,999,999, so it always has 13 digits.
        ModuleDataKind.PRODUCTS -> ModuleListItem(
            i, null, pick(productNames),
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            random.nextLong(1_000_000_000_000L, 9_999_999_999_999L).toString(), null,
            round2(random.nextDouble(150.0, 45_000.0)),
            null, null, null, null,
            round2(random.nextDouble(0.0, 500.0)),
            null, null, null, null, null, null,
            pick(categories),
            null, null, null, null, null, null
        )
        ModuleDataKind.SERVICES -> {
            val name = pick(serviceNames)
            val price = round2(random.nextDouble(500.0, 25_000.0))
            val category = pick(categories)
            ModuleListItem(
                i, null, name,
                null, null, null, null, null, null, null, null,
                category,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null,
                price,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null
            )
        }
        // These rows take their values from buildDemoSalesDoc, which uses its own seeded
        // generator, so row i matches salesPreview(kind, i) and does not advance the shared
        // generator.
        ModuleDataKind.SALES, ModuleDataKind.SALES_INVOICES, ModuleDataKind.PROFORMAS,
        ModuleDataKind.DELIVERY_NOTES -> {
            val doc = buildDemoSalesDoc(kind, i)
            ModuleListItem(
                i,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null,
                null,
                doc.status,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null,
                doc.invoiceNumber, doc.clientName, doc.date, doc.totalTtc
            )
        }
        // Returns are numbered RET- and other purchases BA-, each followed by a number in
        // 1000..9998 that is not tied to the row index.
        ModuleDataKind.PURCHASES, ModuleDataKind.PURCHASE_RETURNS -> {
            ModuleListItem(
                i,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null,
                if (kind == ModuleDataKind.PURCHASE_RETURNS)
                    "RET-${random.nextInt(1000, 9999)}"
                else
                    "BA-${random.nextInt(1000, 9999)}",
                pick(supplierNames),
                randomDate(),
                round2(random.nextDouble(2_000.0, 180_000.0))
            )
        }
        // Expense codes are DEP- plus 100..998 and may repeat across rows.
        ModuleDataKind.EXPENSES -> {
            val code = "DEP-${random.nextInt(100, 999)}"
            val description = pick(expenseDescriptions)
            val category = pick(expenseCategories)
            val date = randomDate()
            val amount = round2(random.nextDouble(500.0, 45_000.0))
            ModuleListItem(
                i, null, description,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null,
                code, category, date, amount
            )
        }
        ModuleDataKind.MAINTENANCE -> {
            val device = pick(deviceNames)
            val client = pick(clientNames)
            val phone = "0${random.nextInt(550, 799)} ${random.nextInt(10, 99)} ${random.nextInt(10, 99)} ${random.nextInt(10, 99)}"
            val date = randomDate()
            val amount = round2(random.nextDouble(1_500.0, 35_000.0))
            // Status is chosen uniformly from the three listed values.
            val status = pick(listOf("en_cours", "terminé", "waiting_paid"))
            ModuleListItem(
                i, null, device, null, phone,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null,
                status,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                client, date, amount
            )
        }
        // Plannings put the client name in the name slot and the service name right after it.
        ModuleDataKind.PLANNINGS -> {
            val client = pick(clientNames)
            val service = pick(serviceNames)
            val date = randomDate()
            val amount = round2(random.nextDouble(2_000.0, 40_000.0))
            val status = pick(listOf("planifié", "confirmé", "terminé"))
            ModuleListItem(
                i, null, client, service,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                status,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null,
                date, amount
            )
        }
        else -> ModuleListItem(
            i, null, "Item $i",
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null,
            randomDate(),
            round2(random.nextDouble(100.0, 10_000.0))
        )
    }

    /**
     * Rebuilds the same seeded document the list row used, then renders it either as a POS ticket
     * (SALES) or as an A4 document (all other kinds).
     */
    fun salesPreview(
        kind: ModuleDataKind,
        documentId: Int
    ): SalesDocumentPreviewData {
        val doc = buildDemoSalesDoc(kind, documentId)
        if (kind == ModuleDataKind.SALES) {
            // The ticket treats the sale as fully paid (amountReceived equals totalTtc) with no
            // manual or loyalty discount; only the pending status turns it into a credit sale.
            val sale = PosSaleDoc(
                invoiceNumber = doc.invoiceNumber,
                clientName = doc.clientName,
                date = doc.date,
                totalAmount = doc.totalTtc,
                amountReceived = doc.totalTtc,
                status = doc.status,
                paymentMethod = doc.paymentMethod,
                products = doc.products,
                manualDiscount = 0.0,
                discountType = "percent",
                loyaltyDiscount = 0.0,
                loyaltyRedeemed = false,
                isCreditSale = doc.status == "pending",
                ticketNote = demoCompany["ticket_note"].orEmpty(),
                ticketNoteEnabled = true,
                currency = "DZD"
            )
            val html = SalesDocumentHtmlBuilder.buildPosTicket(demoCompany, sale)
            return SalesDocumentPreviewData(title = "Ticket ${doc.invoiceNumber}", html = html)
        }

        // Any kind other than PROFORMAS and DELIVERY_NOTES, including SALES_INVOICES, is titled as
        // a sales invoice.
        val type = when (kind) {
            ModuleDataKind.PROFORMAS -> "Facture Proforma"
            ModuleDataKind.DELIVERY_NOTES -> "Bon de Livraison"
            else -> "Facture de Vente"
        }
        // validUntil is non-empty only for proformas; other kinds pass an empty string.
        val invoice = InvoiceDoc(
            invoiceNumber = doc.invoiceNumber,
            clientName = doc.clientName,
            date = doc.date,
            validUntil = doc.validUntil,
            paymentMethod = doc.paymentMethod,
            taxRate = 19.0,
            stampDuty = doc.stamp,
            totalHt = doc.totalHt,
            tvaAmount = doc.tva,
            totalTtc = doc.totalTtc,
            note = "",
            products = doc.products
        )
        val html = SalesDocumentHtmlBuilder.buildA4Document(type, demoCompany, doc.client, invoice)
        return SalesDocumentPreviewData(
            title = "$type ${doc.invoiceNumber}".trim(),
            html = html
        )
    }

    /**
     * Holds one generated document, its totals and the client details that the A4 builder reads by
     * key.
     */
    private data class DemoSalesDoc(
        val invoiceNumber: String,
        val clientName: String,
        val date: String,
        val validUntil: String,
        val paymentMethod: String,
        val products: List<ProductLine>,
        val totalHt: Double,
        val tva: Double,
        val stamp: Double,
        val totalTtc: Double,
        val status: String,
        val client: Map<String, String>
    )

    private fun buildDemoSalesDoc(
        kind: ModuleDataKind,
        documentId: Int
    ): DemoSalesDoc {
        /**
         * Example: a kind with ordinal 2 and documentId 7 gives 3 × 1,000,003 + 7 × 31 =
         * 3,000,226; the same pair always yields the same document on every call.
         */
        val seed = (kind.ordinal + 1) * 1_000_003L + documentId * 31L
        val rng = Random(seed)
        /**
         * One to four product lines, each with a quantity of 1 to 11.
         */
        val lineCount = rng.nextInt(1, 5)
        val products = (1..lineCount).map { _ ->
            val unitPrice = round2(rng.nextDouble(150.0, 12_000.0))
            val qty = rng.nextInt(1, 12).toDouble()
            ProductLine(
                designation = productNames[rng.nextInt(productNames.size)],
                unitPrice = unitPrice,
                quantity = qty,
                total = round2(unitPrice * qty)
            )
        }
        /**
         * Line totals are rounded per line before summing, so totalHt equals the printed lines'
         * sum to the cent.
         */
        val totalHt = round2(products.sumOf { it.total })
        /**
         * VAT is 19% of the pre-tax total. This matches taxRate in salesPreview.
         */
        val tva = round2(totalHt * 0.19)
        /**
         * Every draw below comes from rng in a fixed order; inserting, removing or reordering a
         * draw changes every generated document for a given id.
         */
        val paymentMethod = listOf("espèces", "chèque", "virement", "crédit/dette")[rng.nextInt(4)]
        /**
         * Only cash payments carry a stamp of 1% of totalHt capped at 2,500: totalHt 10,000 gives
         * 100, while 300,000 would give 3,000 and is capped to 2,500.
         */
        val stamp = if (paymentMethod == "espèces") round2(min(2500.0, totalHt * 0.01)) else 0.0
        /**
         * Example: totalHt 10,000 paid in cash gives TVA 1,900 plus stamp 100, so totalTtc is
         * 12,000.
         */
        val totalTtc = round2(totalHt + tva + stamp)
        val clientName = "${clientNames[rng.nextInt(clientNames.size)]} ${clientSuffixes[rng.nextInt(clientSuffixes.size)]}"
        val city = cities[rng.nextInt(cities.size)]
        val phone = "0${rng.nextInt(550, 799)} ${rng.nextInt(10, 99)} ${rng.nextInt(10, 99)} ${rng.nextInt(10, 99)}"
        val client = mapOf(
            "name" to clientName,
            "phone" to phone,
            "address" to city,
            "nif" to "00${rng.nextLong(1_000_000_000_000L, 9_999_999_999_999L)}",
            "nis" to "00${rng.nextLong(1_000_000_000_000L, 9_999_999_999_999L)}",
            "rc" to "16/00-${rng.nextInt(100_000, 999_999)}B",
            "ai" to "165${rng.nextInt(10_000_000, 99_999_999)}"
        )
        /**
         * Days fall in 1..27 and months in 1..11 because the upper bounds are exclusive, and the
         * year is 2025 or 2026; every generated date is therefore a valid calendar day.
         */
        val day = rng.nextInt(1, 28)
        val month = rng.nextInt(1, 12)
        val year = 2025 + rng.nextInt(0, 2)
        val date = "%04d-%02d-%02d".format(year, month, day)
        val validUntil = if (kind == ModuleDataKind.PROFORMAS) {
            // Calendar months are zero-based, hence month - 1 when setting and + 1 when reading;
            // add() carries over month and year ends, e.g. 2025-02-10 plus 30 days gives
            // 2025-03-12.
            val cal = java.util.Calendar.getInstance().apply {
                set(year, month - 1, day)
                add(java.util.Calendar.DAY_OF_MONTH, 30)
            }
            "%04d-%02d-%02d".format(
                cal.get(java.util.Calendar.YEAR),
                cal.get(java.util.Calendar.MONTH) + 1,
                cal.get(java.util.Calendar.DAY_OF_MONTH)
            )
        } else ""
        /**
         * The prefix follows the kind so the number shows the document type, e.g. TKT- for POS
         * sales.
         */
        val prefix = when (kind) {
            ModuleDataKind.SALES -> "TKT"
            ModuleDataKind.PROFORMAS -> "PROF"
            ModuleDataKind.DELIVERY_NOTES -> "BL"
            else -> "FAC"
        }
        /**
         * The number is random within 100,000..999,998 rather than derived from documentId, so two
         * ids can share a number.
         */
        val invoiceNumber = "$prefix-${rng.nextInt(100_000, 999_999)}"
        /**
         * Documents paid by "crédit/dette" are "pending" and all others are "paid". salesPreview
         * derives isCreditSale from this status.
         */
        val status = if (paymentMethod == "crédit/dette") "pending" else "paid"
        return DemoSalesDoc(
            invoiceNumber = invoiceNumber,
            clientName = clientName,
            date = date,
            validUntil = validUntil,
            paymentMethod = paymentMethod,
            products = products,
            totalHt = totalHt,
            tva = tva,
            stamp = stamp,
            totalTtc = totalTtc,
            status = status,
            client = client
        )
    }

    /**
     * Seller details handed to both HTML builders; the POS ticket note is also read from the
     * "ticket_note" key.
     */
    private val demoCompany: Map<String, String> = mapOf(
        "societe" to "ACME DEMO STORE",
        "activite" to "Commerce général & distribution",
        "adresse" to "12 Rue de l'Exemple, Alger Centre",
        "telephone" to "0600 00 00 00",
        "email" to "contact@demo-store.example",
        "website" to "www.demo-store.example",
        "nif" to "001999888777666",
        "nis" to "000998877665544",
        "rc" to "16/00-1234567B",
        "ai" to "16542001234",
        "rib" to "00400123456789012345 67",
        "currency" to "DZD",
        "ticket_note" to "Merci de votre visite !"
    )

    private fun salesRate(): List<SalesRatePoint> {
        // Six fixed month labels, each given a value in 20..179 from the shared generator.
        val months = listOf("Jan", "Fév", "Mar", "Avr", "Mai", "Juin")
        return months.map { month ->
            SalesRatePoint(label = month, sales = random.nextInt(20, 180))
        }
    }

    private fun productSales(): List<ProductSalesPoint> {
        val colors = listOf("#10b981", "#3b82f6", "#f59e0b", "#94a3b8")
        // Uses the first four product names, so the index always stays within the four-entry
        // colors list; each percentage is drawn on its own in 10..44.
        return productNames.take(4).mapIndexed { i, name ->
            ProductSalesPoint(
                name = name,
                sales = random.nextInt(5, 120),
                percentage = random.nextInt(10, 45),
                color = colors[i]
            )
        }
    }

    /**
     * Same date ranges as the seeded documents, but drawn from the shared generator, so these
     * dates change on every call.
     */
    private fun randomDate(): String {
        val d = random.nextInt(1, 28)
        val m = random.nextInt(1, 12)
        val y = 2025 + random.nextInt(0, 2)
        return "%04d-%02d-%02d".format(y, m, d)
    }

    /**
     * Uniform choice from the list; an empty list would throw, since nextInt(0) is not allowed.
     */
    private fun pick(values: List<String>): String = values[random.nextInt(values.size)]

    /**
     * Rounds to cents with kotlin.math.round, which sends ties to the even neighbour: 1234.5678
     * becomes 1234.57, while 0.125 becomes 0.12.
     */
    private fun round2(value: Double): Double = kotlin.math.round(value * 100.0) / 100.0
}
