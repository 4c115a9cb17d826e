/*
 * Reads a locally stored SQLite snapshot of one shop, chosen by designation, and turns its rows
 * into the response types the API layer also returns: dashboard figures, a financial report, paged
 * module lists, detail records and document previews. Every public fetch goes through withDb,
 * which checks the snapshot, opens it read-only, runs one block, closes the connection and turns
 * failures into null. Snapshot schemas vary, so SQL is assembled at call time from tableExists and
 * columnExists probes. Rows are copied into maps by cursorToMap and read through firstValue and
 * numberOf, which try several column spellings. All list readers build a WHERE clause from "1=1"
 * plus optional filters, count the matches with the same clause and arguments, then fetch one
 * LIMIT/OFFSET page of ListPagination.PAGE_SIZE rows.
 */
package com.welmenix.manager26.data.local

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase

import com.welmenix.manager26.data.ListPagination
import com.welmenix.manager26.data.api.ClientBaseInfo
import com.welmenix.manager26.data.api.ClientContactInfo
import com.welmenix.manager26.data.api.ClientDetailsData
import com.welmenix.manager26.data.api.ClientFinanceSummary
import com.welmenix.manager26.data.api.ClientPaymentHistoryItem
import com.welmenix.manager26.data.api.DashboardResponse
import com.welmenix.manager26.data.api.DashboardStats
import com.welmenix.manager26.data.api.FinancialReportData
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.api.ModuleListResponse
import com.welmenix.manager26.data.api.PlanningClientInfo
import com.welmenix.manager26.data.api.PlanningDetailsData
import com.welmenix.manager26.data.api.PlanningPaymentInfo
import com.welmenix.manager26.data.api.PlanningScheduleInfo
import com.welmenix.manager26.data.api.PlanningServiceInfo
import com.welmenix.manager26.data.api.ProductBaseInfo
import com.welmenix.manager26.data.api.ProductDetailsData
import com.welmenix.manager26.data.api.ProductPricingInfo
import com.welmenix.manager26.data.api.ProductSalesPoint
import com.welmenix.manager26.data.api.ProductStockInfo
import com.welmenix.manager26.data.api.RepairClientInfo
import com.welmenix.manager26.data.api.RepairDetailsData
import com.welmenix.manager26.data.api.RepairDeviceInfo
import com.welmenix.manager26.data.api.RepairJobInfo
import com.welmenix.manager26.data.api.SalesRatePoint
import com.welmenix.manager26.data.api.ServiceBaseInfo
import com.welmenix.manager26.data.api.ServiceDetailsData
import com.welmenix.manager26.data.api.SupplierBaseInfo
import com.welmenix.manager26.data.api.SupplierContactInfo
import com.welmenix.manager26.data.api.SupplierDetailsData
import com.welmenix.manager26.data.api.SupplierFinanceSummary
import com.welmenix.manager26.data.purchases.PurchaseDocumentPreviewBuilder
import com.welmenix.manager26.data.sales.SalesDocumentPreviewBuilder
import com.welmenix.manager26.data.sales.SalesDocumentPreviewData
import com.welmenix.manager26.ui.modules.ModuleDataKind

import org.json.JSONArray
import org.json.JSONObject

/**
 * The only state it keeps is snapshotStore. No connection is cached, so each public call opens,
 * reads and closes its own database handle.
 */
class LocalShopDbReader(context: Context) {

    /**
     * The store receives the application context rather than the context passed in, so this reader
     * keeps no reference to the caller's context.
     */
    private val snapshotStore = ShopSnapshotStore(context.applicationContext)

    /**
     * Runs the same check withDb makes first. A true result does not make a later fetch succeed,
     * because the snapshot can change between the two calls.
     */
    fun isReady(designation: String): Boolean = snapshotStore.hasValidSnapshot(designation)

    /**
     * Returns null when the snapshot is missing or invalid, or when any query inside the block
     * throws. The designation is trimmed before it is copied into the response.
     */
    fun fetchDashboard(designation: String): DashboardResponse? = withDb(designation) { db ->
        val stats = readDashboardStats(db)
        // Arguments are positional, so their order must match DashboardResponse's parameter order.
        // The stats, the six-month sales series and the product ranking fill the last three slots.
        DashboardResponse(
            true,
            null,
            designation.trim(),
            null,
            null,
            stats,
            readSalesRate(db),
            readProductSales(db),
        )
    }

    /**
     * Delegates to readFinancialReport on a fresh read-only connection. Null means only that no
     * valid snapshot exists or that a query failed.
     */
    fun fetchFinancialReport(designation: String): FinancialReportData? = withDb(designation) { db ->
        readFinancialReport(db)
    }

    /**
     * The builder receives the open database, which withDb closes in its finally block once build
     * returns. The returned preview therefore must not keep the database or any cursor from it.
     */
    fun fetchSalesDocumentPreview(
        designation: String,
        kind: ModuleDataKind,
        documentId: Int,
    ): SalesDocumentPreviewData? = withDb(designation) { db ->
        SalesDocumentPreviewBuilder.build(db, kind, documentId)
    }

    /**
     * Uses the same result type as sales previews, and the same rule: the builder must finish all
     * reads before returning, because the connection closes right after.
     */
    fun fetchPurchaseDocumentPreview(
        designation: String,
        kind: ModuleDataKind,
        documentId: Int,
    ): SalesDocumentPreviewData? = withDb(designation) { db ->
        PurchaseDocumentPreviewBuilder.build(db, kind, documentId)
    }

    /**
     * Sends each list kind to its own reader. Kinds not named in the when, and kinds whose table
     * is missing from the snapshot, both come back as null, so the caller cannot tell the two
     * cases apart.
     */
    fun fetchModuleList(
        designation: String,
        kind: ModuleDataKind,
        page: Int,
        search: String?,
        debtsOnly: Boolean,
    ): ModuleListResponse? = withDb(designation) { db ->
        when (kind) {
            // The debt filter is on when the caller sets debtsOnly or when the kind itself is
            // CLIENTS_DEBTS, so CLIENTS with debtsOnly = true and CLIENTS_DEBTS give the same
            // rows.
            ModuleDataKind.CLIENTS, ModuleDataKind.CLIENTS_DEBTS ->
                readClients(db, page, search, debtsOnly || kind == ModuleDataKind.CLIENTS_DEBTS)
            ModuleDataKind.SUPPLIERS, ModuleDataKind.SUPPLIERS_DEBTS ->
                readSuppliers(db, page, search, debtsOnly || kind == ModuleDataKind.SUPPLIERS_DEBTS)
            ModuleDataKind.PRODUCTS -> readProducts(db, page, search)
            ModuleDataKind.SERVICES -> readServices(db, page, search)
            ModuleDataKind.MAINTENANCE -> readMaintenanceRepairs(db, page, search)
            ModuleDataKind.PLANNINGS -> readPlannings(db, page, search)
            // SALES does not name a table here; readSales picks "sales" first and falls back to
            // "sales_invoices".
            ModuleDataKind.SALES -> readSales(db, page, search)
            // Three document kinds share one reader and differ only in table name. readInvoiceDocs
            // checks that the table exists and probes its columns on its own.
            ModuleDataKind.SALES_INVOICES -> readInvoiceDocs(db, page, search, "sales_invoices")
            ModuleDataKind.DELIVERY_NOTES -> readInvoiceDocs(db, page, search, "delivery_notes")
            ModuleDataKind.PROFORMAS -> readInvoiceDocs(db, page, search, "proforma_invoices")
            // Purchase invoices and returns share readPurchaseDocs. It also accepts a
            // return_number column as the reference, which the returns table may use.
            ModuleDataKind.PURCHASES -> readPurchaseDocs(db, page, search, "purchase_invoices")
            ModuleDataKind.PURCHASE_RETURNS -> readPurchaseDocs(db, page, search, "purchase_returns")
            ModuleDataKind.EXPENSES -> readExpenses(db, page, search)
            else -> null
        }
    }

    /**
     * Yields null when the clients table is missing or no row has this id. The id is bound as a
     * string argument, and SQLite's type affinity lets it match an integer id column.
     */
    fun fetchClientDetails(designation: String, clientId: Int): ClientDetailsData? = withDb(designation) { db ->
        if (!tableExists(db, "clients")) return@withDb null
        db.rawQuery("SELECT * FROM clients WHERE id = ? LIMIT 1", arrayOf(clientId.toString())).use { cursor ->
            if (!cursor.moveToFirst()) return@withDb null
            val row = cursorToMap(cursor)
            // Totals come from clientFinanceSummary on the same row. The payment history is a
            // second query run while this cursor is still open, which SQLite allows on one
            // connection.
            val finance = clientFinanceSummary(row)
            val paymentHistory = readClientPaymentHistory(db, clientId)
            // In baseInfo, balance is the raw solde with no rounding, while the list mapper rounds
            // it. A blank or missing statut becomes "actif", and a blank balance type becomes
            // "positif".
            ClientDetailsData(
                financeSummary = ClientFinanceSummary(
                    totalPaid = finance.totalPaid,
                    totalDue = finance.totalDue,
                    montantTotal = finance.montantTotal,
                ),
                baseInfo = ClientBaseInfo(
                    id = clientId,
                    code = firstValue(row, "code_client", "code", "reference"),
                    name = firstValue(row, "nom_complet", "full_name", "name"),
                    firstName = firstValue(row, "prenom", "first_name", "firstname"),
                    lastName = firstValue(row, "nom", "last_name", "lastname"),
                    activity = firstValue(row, "activity", "activite", "secteur"),
                    representative = firstValue(row, "representative", "representant", "agent"),
                    status = firstValue(row, "statut", "status").ifBlank { "actif" },
                    city = firstValue(row, "ville", "city"),
                    nif = firstValue(row, "nif"),
                    nis = firstValue(row, "nis"),
                    ai = firstValue(row, "ai", "artificiel"),
                    balance = (row["solde"] as? Number)?.toDouble() ?: 0.0,
                    balanceType = firstValue(row, "type_solde", "balance_type").ifBlank { "positif" },
                    totalPaid = finance.totalPaid,
                    totalDue = finance.totalDue,
                ),
                contactInfo = ClientContactInfo(
                    phone = firstValue(row, "telephone", "phone", "phone_01"),
                    phone2 = firstValue(row, "telephone2", "phone2", "phone_02"),
                    email = firstValue(row, "email"),
                    professionalEmail = firstValue(row, "email_professionnel", "professional_email"),
                    address = firstValue(row, "adresse", "address"),
                ),
                paymentHistory = paymentHistory,
            )
        }
    }

    /**
     * Unlike clients, the paid total does not come from the supplier row. It is summed from
     * supplier_payments and then combined with the row's solde.
     */
    fun fetchSupplierDetails(designation: String, supplierId: Int): SupplierDetailsData? = withDb(designation) { db ->
        if (!tableExists(db, "suppliers")) return@withDb null
        db.rawQuery("SELECT * FROM suppliers WHERE id = ? LIMIT 1", arrayOf(supplierId.toString())).use { cursor ->
            if (!cursor.moveToFirst()) return@withDb null
            val row = cursorToMap(cursor)
            // Must run before supplierFinanceSummary, which takes the paid total as input and
            // derives montantTotal from it.
            val totalPaid = readSupplierTotalPaid(db, supplierId)
            val finance = supplierFinanceSummary(row, totalPaid)
            val paymentHistory = readSupplierPaymentHistory(db, supplierId)
            SupplierDetailsData(
                financeSummary = SupplierFinanceSummary(
                    totalPaid = finance.totalPaid,
                    totalDue = finance.totalDue,
                    montantTotal = finance.montantTotal,
                ),
                baseInfo = SupplierBaseInfo(
                    id = supplierId,
                    code = firstValue(row, "code_supplier", "code", "reference"),
                    name = firstValue(row, "nom_entreprise", "name", "company_name"),
                    activity = firstValue(row, "categorie_activite", "activity", "activite"),
                    status = firstValue(row, "statut", "status").ifBlank { "actif" },
                    nif = firstValue(row, "nif"),
                    nis = firstValue(row, "nis"),
                    rc = firstValue(row, "rc"),
                    ai = firstValue(row, "ai", "artificiel"),
                    balance = (row["solde"] as? Number)?.toDouble() ?: 0.0,
                    balanceType = firstValue(row, "type_solde", "balance_type").ifBlank { "positif" },
                    totalPaid = finance.totalPaid,
                    totalDue = finance.totalDue,
                ),
                contactInfo = SupplierContactInfo(
                    phone = firstValue(row, "telephone", "phone", "phone_01"),
                    email = firstValue(row, "email"),
                    address = firstValue(row, "adresse", "address"),
                ),
                paymentHistory = paymentHistory,
            )
        }
    }

    /**
     * buildProductsQuery returns only SELECT and FROM with optional LEFT JOINs, so the WHERE
     * clause is appended here. The p alias it defines is what makes p.id valid.
     */
    fun fetchProductDetails(designation: String, productId: Int): ProductDetailsData? = withDb(designation) { db ->
        if (!tableExists(db, "products")) return@withDb null
        db.rawQuery(buildProductsQuery(db) + " WHERE p.id = ? LIMIT 1", arrayOf(productId.toString())).use { cursor ->
            if (!cursor.moveToFirst()) return@withDb null
            val row = cursorToMap(cursor)
            // The joined aliases category_name, brand_name and supplier_name exist only when their
            // tables do; otherwise firstValue returns "". Every numeric field that is missing or
            // not numeric becomes 0.0 before round2.
            ProductDetailsData(
                baseInfo = ProductBaseInfo(
                    id = (row["id"] as? Number)?.toInt() ?: 0,
                    name = firstValue(row, "designation", "name"),
                    barcode = firstValue(row, "code_bar", "barcode"),
                    ean = firstValue(row, "ean"),
                    categoryName = firstValue(row, "category_name"),
                    brandName = firstValue(row, "brand_name"),
                    supplierName = firstValue(row, "supplier_name"),
                    shelf = firstValue(row, "shelf"),
                    color = firstValue(row, "color"),
                    size = firstValue(row, "size"),
                ),
                pricingInfo = ProductPricingInfo(
                    purchasePrice = round2(numberOf(row, "purchase_price")),
                    retailPrice = round2(numberOf(row, "retail_price")),
                    wholesalePrice = round2(numberOf(row, "wholesale_price")),
                    semiWholesalePrice = round2(numberOf(row, "semi_wholesale_price")),
                    taxPercent = round2(numberOf(row, "tax_percent")),
                ),
                stockInfo = ProductStockInfo(
                    stock = round2(numberOf(row, "stock")),
                    sukh = round2(numberOf(row, "sukh")),
                    alertQuantity = round2(numberOf(row, "alert_quantity")),
                    expiryDate = firstValue(row, "expiry_date"),
                    batchNumber = firstValue(row, "batch_number"),
                    productionDate = firstValue(row, "production_date"),
                ),
            )
        }
    }

    /**
     * Same pattern as products: buildServicesQuery supplies the s alias and an optional category
     * join, and this call appends the id filter.
     */
    fun fetchServiceDetails(designation: String, serviceId: Int): ServiceDetailsData? = withDb(designation) { db ->
        if (!tableExists(db, "services")) return@withDb null
        db.rawQuery(buildServicesQuery(db) + " WHERE s.id = ? LIMIT 1", arrayOf(serviceId.toString())).use { cursor ->
            if (!cursor.moveToFirst()) return@withDb null
            val row = cursorToMap(cursor)
            ServiceDetailsData(
                baseInfo = ServiceBaseInfo(
                    id = (row["id"] as? Number)?.toInt() ?: 0,
                    name = firstValue(row, "name"),
                    description = firstValue(row, "description"),
                    categoryName = firstValue(row, "category_name"),
                    price = round2(numberOf(row, "price")),
                ),
            )
        }
    }

    /**
     * Which table is used decides which query runs. Only maintenance_repairs gets the joined
     * query; repairs and maintenance are read with SELECT * and the legacy mapper.
     */
    fun fetchRepairDetails(designation: String, repairId: Int): RepairDetailsData? = withDb(designation) { db ->
        val table = resolveMaintenanceTable(db) ?: return@withDb null
        if (table != "maintenance_repairs") {
            // The table name is interpolated, but it can only be one of the three literals
            // resolveMaintenanceTable returns.
            db.rawQuery("SELECT * FROM $table WHERE id = ? LIMIT 1", arrayOf(repairId.toString())).use { cursor ->
                if (!cursor.moveToFirst()) return@withDb null
                return@withDb repairDetailsFromLegacyRow(cursorToMap(cursor))
            }
        }
        // Reached only when the table is maintenance_repairs, because the legacy branch always
        // returns from withDb inside its use block.
        db.rawQuery(
            buildMaintenanceRepairsQuery(db) + " WHERE r.id = ? LIMIT 1",
            arrayOf(repairId.toString()),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@withDb null
            repairDetailsFromRow(cursorToMap(cursor))
        }
    }

    /**
     * Reads the aliases that buildMaintenanceRepairsQuery adds: device_name, brand_name,
     * fault_name and spare_part_name. When a joined table is absent the alias is missing and the
     * field comes back as "". sparePartQuantity stays null unless the stored value is numeric.
     */
    private fun repairDetailsFromRow(row: Map<String, Any?>): RepairDetailsData {
        return RepairDetailsData(
            clientInfo = RepairClientInfo(
                name = firstValue(row, "client_name", "clientName"),
                phone = firstValue(row, "client_phone", "clientPhone", "phone"),
            ),
            deviceInfo = RepairDeviceInfo(
                device = firstValue(row, "device_name", "equipment"),
                brand = firstValue(row, "brand_name"),
                model = firstValue(row, "model_name"),
                color = firstValue(row, "color"),
                imei = firstValue(row, "imei"),
                serial = firstValue(row, "serial_number", "serial"),
            ),
            repairInfo = RepairJobInfo(
                fault = firstValue(row, "fault_name"),
                description = firstValue(row, "description"),
                status = firstValue(row, "status"),
                dateReceived = firstValue(row, "date_received", "date", "created_at"),
                estimatedCost = round2(numberOf(row, "estimated_cost")),
                technician = firstValue(row, "technician"),
                sparePart = firstValue(row, "spare_part_name"),
                sparePartQuantity = (row["spare_part_quantity"] as? Number)?.toInt(),
                commission = firstValue(row, "commission"),
                commissionAmount = round2(numberOf(row, "commission_amount")),
            ),
        )
    }

    /**
     * Legacy tables have no joins, so brand, fault and spare part are fixed to null. estimatedCost
     * prefers a numeric estimated_cost and otherwise uses cost: estimated_cost NULL and cost 1500
     * gives 1500.0, while neither column gives 0.0. An estimated_cost stored as text is not a
     * Number, so cost is used.
     */
    private fun repairDetailsFromLegacyRow(row: Map<String, Any?>): RepairDetailsData {
        return RepairDetailsData(
            clientInfo = RepairClientInfo(
                name = firstValue(row, "client_name", "clientName"),
                phone = firstValue(row, "client_phone", "phone"),
            ),
            deviceInfo = RepairDeviceInfo(
                device = firstValue(row, "device_name", "equipment"),
                brand = null,
                model = firstValue(row, "model_name"),
                color = firstValue(row, "color"),
                imei = firstValue(row, "imei"),
                serial = firstValue(row, "serial_number"),
            ),
            repairInfo = RepairJobInfo(
                fault = null,
                description = firstValue(row, "description"),
                status = firstValue(row, "status"),
                dateReceived = firstValue(row, "date_received", "date", "created_at"),
                estimatedCost = round2(
                    if (row["estimated_cost"] is Number) (row["estimated_cost"] as Number).toDouble()
                    else (row["cost"] as? Number)?.toDouble() ?: 0.0
                ),
                technician = firstValue(row, "technician"),
                sparePart = null,
                sparePartQuantity = null,
                commission = firstValue(row, "commission"),
                commissionAmount = round2(numberOf(row, "commission_amount")),
            ),
        )
    }

    /**
     * Checks tables in order of preference and returns the first one present, so a snapshot
     * holding both maintenance_repairs and repairs always reads maintenance_repairs.
     */
    private fun resolveMaintenanceTable(db: SQLiteDatabase): String? {
        return when {
            tableExists(db, "maintenance_repairs") -> "maintenance_repairs"
            tableExists(db, "repairs") -> "repairs"
            tableExists(db, "maintenance") -> "maintenance"
            else -> null
        }
    }

    /**
     * Yields null when there is no plannings table or no row with this id. The whole row goes to
     * planningDetailsFromRow.
     */
    fun fetchPlanningDetails(designation: String, planningId: Int): PlanningDetailsData? = withDb(designation) { db ->
        if (!tableExists(db, "plannings")) return@withDb null
        db.rawQuery("SELECT * FROM plannings WHERE id = ? LIMIT 1", arrayOf(planningId.toString())).use { cursor ->
            if (!cursor.moveToFirst()) return@withDb null
            planningDetailsFromRow(cursorToMap(cursor))
        }
    }

    /**
     * Text fields try the camelCase spelling first, then snake_case, then a short generic name,
     * taking the first non-blank one. The numeric fields revenue, paymentAmount, paymentPercentage
     * and taxRate read only the camelCase key, so a snake_case-only table yields 0.0 for them.
     */
    private fun planningDetailsFromRow(row: Map<String, Any?>): PlanningDetailsData {
        return PlanningDetailsData(
            clientInfo = PlanningClientInfo(
                name = firstValue(row, "clientName", "client_name"),
                phone = firstValue(row, "clientPhone", "client_phone", "phone"),
                address = firstValue(row, "clientAddress", "client_address", "address"),
                rc = firstValue(row, "clientRC", "client_rc"),
                nif = firstValue(row, "clientNIF", "client_nif", "nif"),
                nis = firstValue(row, "clientNIS", "client_nis", "nis"),
                ai = firstValue(row, "clientAI", "client_ai", "ai"),
            ),
            serviceInfo = PlanningServiceInfo(
                serviceType = firstValue(row, "serviceType", "service_type"),
                serviceDescription = firstValue(row, "serviceDescription", "service_description", "description"),
                notes = firstValue(row, "notes"),
                priority = firstValue(row, "priority"),
            ),
            scheduleInfo = PlanningScheduleInfo(
                scheduledDate = firstValue(row, "scheduledDate", "scheduled_date", "date"),
                scheduledTime = firstValue(row, "scheduledTime", "scheduled_time", "time"),
                deadline = firstValue(row, "deadline"),
                status = firstValue(row, "status"),
            ),
            paymentInfo = PlanningPaymentInfo(
                revenue = round2(numberOf(row, "revenue")),
                paymentAmount = round2(numberOf(row, "paymentAmount")),
                paymentPercentage = round2(numberOf(row, "paymentPercentage")),
                calculationMethod = firstValue(row, "calculationMethod", "calculation_method"),
                taxRate = round2(numberOf(row, "taxRate")),
                productsSummary = summarizeProductsJson(firstValue(row, "products_json", "productsJson")),
            ),
        )
    }

    /**
     * Turns a JSON product array into a short label. For example,
     * [{"name":"Vis","quantity":3},{"designation":"Clé"}] gives "Vis x3, Clé x1". A blank input
     * gives null.
     */
    private fun summarizeProductsJson(raw: String): String? {
        if (raw.isBlank()) return null
        return try {
            // A JSON object, as opposed to an array, makes this constructor throw, which sends
            // control to the raw-text fallback in the catch.
            val arr = JSONArray(raw)
            // This return leaves summarizeProductsJson itself, so an empty array gives null.
            if (arr.length() == 0) return null
            buildList {
                // Only the first five entries are shown. An entry whose name fields are all blank
                // is labelled "Produit".
                for (i in 0 until minOf(arr.length(), 5)) {
                    // Entries that are not objects are skipped. If every shown entry is skipped,
                    // the joined string is empty and takeIf turns it into null.
                    val obj = arr.optJSONObject(i) ?: continue
                    val name = listOf(
                        obj.optString("name"),
                        obj.optString("designation"),
                        obj.optString("product_name"),
                    ).firstOrNull { it.isNotBlank() } ?: "Produit"
                    // Falls back to 1.0 when quantity is missing or not numeric.
                    val qty = obj.optDouble("quantity", 1.0)
                    add("$name x${formatQty(qty)}")
                }
                // The overflow count comes from the array length and includes skipped non-object
                // entries. Seven entries give five labels plus "+2 autres".
                if (arr.length() > 5) add("+${arr.length() - 5} autres")
            }.joinToString(", ").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            // Unparseable input is shown as its first 160 characters; a blank result becomes null.
            raw.take(160).takeIf { it.isNotBlank() }
        }
    }

    /**
     * Drops the fraction for whole numbers: 3.0 gives "3", while 2.5 stays "2.5".
     */
    private fun formatQty(value: Double): String {
        return if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString()
    }

    /**
     * Returns the SELECT list and FROM clause without WHERE, ORDER or LIMIT, which callers append.
     * Every join is a LEFT JOIN, so products without a category, brand or supplier still appear,
     * with null aliases.
     */
    private fun buildProductsQuery(db: SQLiteDatabase): String {
        val select = StringBuilder("SELECT p.*")
        val from = StringBuilder(" FROM products p")
        if (tableExists(db, "categories")) {
            select.append(", c.name AS category_name")
            from.append(" LEFT JOIN categories c ON c.id = p.category_id")
        }
        if (tableExists(db, "brands")) {
            select.append(", b.name AS brand_name")
            from.append(" LEFT JOIN brands b ON b.id = p.brand_id")
        }
        if (tableExists(db, "suppliers")) {
            // This join assumes a suppliers table has a nom_entreprise column. Only the table's
            // existence is checked.
            select.append(", s.nom_entreprise AS supplier_name")
            from.append(" LEFT JOIN suppliers s ON s.id = p.supplier_id")
        }
        return select.toString() + from.toString()
    }

    /**
     * Adds category_name through a LEFT JOIN only when service_categories exists. Callers that
     * search on sc.name must make the same existence check.
     */
    private fun buildServicesQuery(db: SQLiteDatabase): String {
        val select = StringBuilder("SELECT s.*")
        val from = StringBuilder(" FROM services s")
        if (tableExists(db, "service_categories")) {
            select.append(", sc.name AS category_name")
            from.append(" LEFT JOIN service_categories sc ON sc.id = s.category_id")
        }
        return select.toString() + from.toString()
    }

    /**
     * Returns the FROM body without the FROM keyword. readMaintenanceRepairs uses it for its COUNT
     * and buildMaintenanceRepairsQuery uses it for the page rows, so both see the same joined rows
     * and the total matches the pages.
     */
    private fun buildMaintenanceRepairsFrom(db: SQLiteDatabase): String {
        val from = StringBuilder("maintenance_repairs r")
        if (tableExists(db, "maintenance_devices")) {
            from.append(" LEFT JOIN maintenance_devices d ON r.device_id = d.id")
        }
        if (tableExists(db, "maintenance_brands")) {
            from.append(" LEFT JOIN maintenance_brands b ON r.brand_id = b.id")
        }
        if (tableExists(db, "maintenance_faults")) {
            from.append(" LEFT JOIN maintenance_faults f ON r.fault_id = f.id")
        }
        if (tableExists(db, "products")) {
            from.append(" LEFT JOIN products p ON r.spare_part_id = p.id")
        }
        return from.toString()
    }

    /**
     * Each alias added to the SELECT must follow the same existence test as its join in
     * buildMaintenanceRepairsFrom; otherwise d, b or f would be referenced without being defined.
     */
    private fun buildMaintenanceRepairsQuery(db: SQLiteDatabase): String {
        val select = StringBuilder("SELECT r.*")
        if (tableExists(db, "maintenance_devices")) select.append(", d.name AS device_name")
        if (tableExists(db, "maintenance_brands")) select.append(", b.name AS brand_name")
        if (tableExists(db, "maintenance_faults")) select.append(", f.name AS fault_name")
        // productLabelColumn returns non-null only when products has a label column, which implies
        // the products table and its p join exist.
        productLabelColumn(db)?.let { select.append(", $it AS spare_part_name") }
        val from = buildMaintenanceRepairsFrom(db)
        return "$select FROM $from"
    }

    // Opens the shop snapshot read-only; any failure inside the block yields null.
    private fun <T> withDb(designation: String, block: (SQLiteDatabase) -> T?): T? {
        // When this check fails, null is returned and the file is never opened.
        if (!snapshotStore.hasValidSnapshot(designation)) return null
        // Opening sits outside the try, so an error from openDatabase itself propagates instead of
        // becoming null, except for a snapshot deleted since the check, as by a logout.
        val db = try {
            // The path comes from snapshotStore for this designation. OPEN_READONLY means no block
            // can write to the snapshot.
            SQLiteDatabase.openDatabase(
                snapshotStore.snapshotFile(designation).path,
                null,
                SQLiteDatabase.OPEN_READONLY
            )
        } catch (_: SQLiteCantOpenDatabaseException) {
            return null
        }
        return try {
            // The block's result is returned as is. Only Exception subclasses are caught, so an
            // Error still propagates, after the finally block runs.
            block(db)
        } catch (_: Exception) {
            null
        } finally {
            // Runs on success, on a caught exception and on a propagating error. Every cursor is
            // opened with use, so none is left open when this runs.
            db.close()
        }
    }

    /**
     * Due is the larger of two estimates. With montant_total 1000, montant_paye 600, type_solde
     * "negatif" and solde -700, the balance gives 700 and the totals give 400, so totalDue is 700.
     * With type "positif", only the 400 counts. Overpayment is clamped to 0 by max.
     */
    private fun clientFinanceSummary(row: Map<String, Any?>): Finance {
        val montantTotal = numberOf(row, "montant_total")
        val totalPaid = numberOf(row, "montant_paye")
        // Lowercased so that "NEGATIF" and "Negatif" also count as a negative balance. A missing
        // type gives "", which never matches.
        val balanceType = firstValue(row, "type_solde", "balance_type").lowercase()
        val balance = numberOf(row, "solde")
        val dueFromBalance = if (balanceType == "negatif") kotlin.math.abs(balance) else 0.0
        val dueFromTotals = kotlin.math.max(0.0, montantTotal - totalPaid)
        val totalDue = kotlin.math.max(dueFromBalance, dueFromTotals)
        return Finance(round2(totalPaid), round2(totalDue), round2(montantTotal))
    }

    /**
     * A positive solde is the amount still due, and a zero or negative solde means nothing is due.
     * Paid 300 and solde 450 give due 450 and total 750; paid 300 and solde -50 give due 0 and
     * total 300. The total is rounded from the unrounded sum.
     */
    private fun supplierFinanceSummary(row: Map<String, Any?>, totalPaid: Double): Finance {
        val solde = numberOf(row, "solde")
        val totalDue = kotlin.math.max(0.0, solde)
        val montantTotal = round2(totalPaid + totalDue)
        return Finance(round2(totalPaid), round2(totalDue), montantTotal)
    }

    /**
     * Yields 0.0 when the payments table is absent. COALESCE also yields 0 for a supplier with no
     * payments, because SUM over no rows is NULL.
     */
    private fun readSupplierTotalPaid(db: SQLiteDatabase, supplierId: Int): Double {
        if (!tableExists(db, "supplier_payments")) return 0.0
        return round2(
            scalarDouble(
                db,
                "SELECT COALESCE(SUM(amount), 0) FROM supplier_payments WHERE supplier_id = ?",
                arrayOf(supplierId.toString()),
            )
        )
    }

    /**
     * Newest first, with at most 80 rows; id DESC breaks ties between payments on the same date.
     * Dates sort as text, so the order is chronological only for formats that sort that way. The
     * client item type is reused for suppliers.
     */
    private fun readSupplierPaymentHistory(db: SQLiteDatabase, supplierId: Int): List<ClientPaymentHistoryItem> {
        if (!tableExists(db, "supplier_payments")) return emptyList()
        val rows = mutableListOf<ClientPaymentHistoryItem>()
        db.rawQuery(
            """
            SELECT date, amount, reference, method
            FROM supplier_payments
            WHERE supplier_id = ?
            ORDER BY date DESC, id DESC
            LIMIT 80
            """.trimIndent(),
            arrayOf(supplierId.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // A NULL date, reference or method becomes "", and a NULL amount becomes 0.0, so
                // every history item is fully populated.
                rows.add(
                    ClientPaymentHistoryItem(
                        date = cursor.getStringOrNull("date").orEmpty(),
                        amount = round2(cursor.getDoubleOrNull("amount") ?: 0.0),
                        reference = cursor.getStringOrNull("reference").orEmpty(),
                        method = cursor.getStringOrNull("method").orEmpty(),
                    )
                )
            }
        }
        return rows
    }

    /**
     * Same query shape and limits as the supplier history, read from client_payments and keyed by
     * client_id.
     */
    private fun readClientPaymentHistory(db: SQLiteDatabase, clientId: Int): List<ClientPaymentHistoryItem> {
        if (!tableExists(db, "client_payments")) return emptyList()
        val rows = mutableListOf<ClientPaymentHistoryItem>()
        db.rawQuery(
            """
            SELECT date, amount, reference, method
            FROM client_payments
            WHERE client_id = ?
            ORDER BY date DESC, id DESC
            LIMIT 80
            """.trimIndent(),
            arrayOf(clientId.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                rows.add(
                    ClientPaymentHistoryItem(
                        date = cursor.getStringOrNull("date").orEmpty(),
                        amount = round2(cursor.getDoubleOrNull("amount") ?: 0.0),
                        reference = cursor.getStringOrNull("reference").orEmpty(),
                        method = cursor.getStringOrNull("method").orEmpty(),
                    )
                )
            }
        }
        return rows
    }

    /**
     * Returns null when the clients table is missing. The WHERE clause starts with "1=1", so
     * filters can always be joined with AND, even when none are added.
     */
    private fun readClients(
        db: SQLiteDatabase,
        page: Int,
        search: String?,
        debtsOnly: Boolean,
    ): ModuleListResponse? {
        if (!tableExists(db, "clients")) return null
        val where = mutableListOf("1=1")
        val args = mutableListOf<String>()
        // Treats a client as a debtor when either the type says "negatif" or the balance itself is
        // below zero, so a row that sets only one of the two still matches.
        if (debtsOnly) where.add("(type_solde = 'negatif' OR solde < 0)")
        if (!search.isNullOrBlank()) {
            where.add("(nom_complet LIKE ? OR code_client LIKE ? OR telephone LIKE ?)")
            // The term is wrapped in % for substring matching and bound three times, once for each
            // LIKE placeholder in the clause above.
            val term = "%$search%"
            args.add(term); args.add(term); args.add(term)
        }
        val whereClause = where.joinToString(" AND ")
        // The count uses the same clause and arguments as the page query, so total is the size of
        // the whole filtered set, not of this page.
        val total = scalarInt(db, "SELECT COUNT(*) FROM clients WHERE $whereClause", args.toTypedArray())
        val limit = ListPagination.PAGE_SIZE
        // A page of zero or below is treated as page 1, giving offset 0; page 3 gives an offset of
        // twice PAGE_SIZE. The response still reports the page value as it was passed in.
        val offset = (page.coerceAtLeast(1) - 1) * limit
        val items = mutableListOf<ModuleListItem>()
        // Sorted by name case-insensitively. The limit and offset are Ints computed above, so
        // interpolating them cannot alter the query.
        db.rawQuery(
            """
            SELECT * FROM clients
            WHERE $whereClause
            ORDER BY nom_complet COLLATE NOCASE
            LIMIT $limit OFFSET $offset
        """.trimIndent(),
            args.toTypedArray(),
        ).use { cursor ->
            while (cursor.moveToNext()) items.add(mapClientRow(cursorToMap(cursor)))
        }
        return ModuleListResponse(
            ok = true,
            page = page,
            limit = limit,
            total = total,
            items = items,
        )
    }

    /**
     * Unlike the detail view, balance is rounded here. Finance totals are derived per row from the
     * same columns.
     */
    private fun mapClientRow(row: Map<String, Any?>): ModuleListItem {
        val finance = clientFinanceSummary(row)
        return ModuleListItem(
            id = (row["id"] as? Number)?.toInt() ?: 0,
            code = firstValue(row, "code_client", "code", "reference"),
            name = firstValue(row, "nom_complet", "full_name", "name"),
            firstName = firstValue(row, "prenom", "first_name", "firstname"),
            lastName = firstValue(row, "nom", "last_name", "lastname"),
            phone = firstValue(row, "telephone", "phone", "phone_01"),
            phone2 = firstValue(row, "telephone2", "phone2", "phone_02"),
            city = firstValue(row, "ville", "city"),
            email = firstValue(row, "email"),
            professionalEmail = firstValue(row, "email_professionnel", "professional_email"),
            address = firstValue(row, "adresse", "address"),
            nif = firstValue(row, "nif"),
            nis = firstValue(row, "nis"),
            activity = firstValue(row, "activity", "activite", "secteur"),
            status = firstValue(row, "statut", "status").ifBlank { "actif" },
            representative = firstValue(row, "representative", "representant", "agent"),
            ai = firstValue(row, "ai", "artificiel"),
            totalPaid = finance.totalPaid,
            totalDue = finance.totalDue,
            montantTotal = finance.montantTotal,
            balance = round2(numberOf(row, "solde")),
            balanceType = firstValue(row, "type_solde", "balance_type").ifBlank { "positif" },
        )
    }

    /**
     * The debt filter for suppliers is solde > 0, the opposite sign from clients, which matches
     * supplierFinanceSummary treating a positive solde as the amount due.
     */
    private fun readSuppliers(
        db: SQLiteDatabase,
        page: Int,
        search: String?,
        debtsOnly: Boolean,
    ): ModuleListResponse? {
        if (!tableExists(db, "suppliers")) return null
        val where = mutableListOf("1=1")
        val args = mutableListOf<String>()
        if (debtsOnly) where.add("solde > 0")
        if (!search.isNullOrBlank()) {
            where.add("(nom_entreprise LIKE ? OR code_supplier LIKE ? OR telephone LIKE ?)")
            val term = "%$search%"
            // Three placeholders in the clause above, so the term is bound three times.
            repeat(3) { args.add(term) }
        }
        val whereClause = where.joinToString(" AND ")
        val total = scalarInt(db, "SELECT COUNT(*) FROM suppliers WHERE $whereClause", args.toTypedArray())
        val limit = ListPagination.PAGE_SIZE
        val offset = (page.coerceAtLeast(1) - 1) * limit
        // A correlated subquery sums each supplier's payments row by row. When the payments table
        // is missing, the literal 0 keeps a total_paye column present for mapSupplierRow.
        val paidSql = if (tableExists(db, "supplier_payments")) {
            "(SELECT COALESCE(SUM(amount), 0) FROM supplier_payments WHERE supplier_id = s.id)"
        } else {
            "0"
        }
        val items = mutableListOf<ModuleListItem>()
        db.rawQuery(
            """
            SELECT s.*, $paidSql AS total_paye
            FROM suppliers s
            WHERE $whereClause
            ORDER BY s.nom_entreprise COLLATE NOCASE
            LIMIT $limit OFFSET $offset
        """.trimIndent(),
            args.toTypedArray(),
        ).use { cursor ->
            while (cursor.moveToNext()) items.add(mapSupplierRow(cursorToMap(cursor)))
        }
        return ModuleListResponse(
            ok = true,
            page = page,
            limit = limit,
            total = total,
            items = items,
        )
    }

    /**
     * total_paye comes from the subquery alias in readSuppliers, so this mapper works only on rows
     * from that query.
     */
    private fun mapSupplierRow(row: Map<String, Any?>): ModuleListItem {
        val totalPaid = numberOf(row, "total_paye")
        val finance = supplierFinanceSummary(row, totalPaid)
        return ModuleListItem(
            id = (row["id"] as? Number)?.toInt() ?: 0,
            code = firstValue(row, "code_supplier", "code", "reference"),
            name = firstValue(row, "nom_entreprise", "name", "company_name"),
            phone = firstValue(row, "telephone", "phone", "phone_01"),
            email = firstValue(row, "email"),
            address = firstValue(row, "adresse", "address"),
            activity = firstValue(row, "categorie_activite", "activity", "activite"),
            status = firstValue(row, "statut", "status").ifBlank { "actif" },
            nif = firstValue(row, "nif"),
            nis = firstValue(row, "nis"),
            ai = firstValue(row, "ai", "artificiel"),
            totalPaid = finance.totalPaid,
            totalDue = finance.totalDue,
            montantTotal = finance.montantTotal,
            balance = round2(numberOf(row, "solde")),
            balanceType = firstValue(row, "type_solde", "balance_type").ifBlank { "positif" },
        )
    }

    private fun productLabelColumn(db: SQLiteDatabase): String? {
        return when {
            columnExists(db, "products", "designation") -> "p.designation"
            columnExists(db, "products", "libelle") -> "p.libelle"
            columnExists(db, "products", "name") -> "p.name"
            columnExists(db, "products", "product_name") -> "p.product_name"
            else -> null
        }
    }

    /**
     * Returns one LIKE fragment per column, and the caller binds one argument for each. The
     * reference and CAST(id) are always included, so the list is never empty.
     */
    private fun invoiceDocSearchColumns(
        db: SQLiteDatabase,
        table: String,
        refCol: String,
        clientCol: String?,
    ): MutableList<String> {
        val cols = mutableListOf("$refCol LIKE ?")
        if (clientCol != null) cols.add("$clientCol LIKE ?")
        listOf("code_bar", "barcode", "document_number", "reference").forEach { col ->
            if (columnExists(db, table, col)) cols.add("$col LIKE ?")
        }
        if (columnExists(db, table, "note")) cols.add("note LIKE ?")
        cols.add("CAST(id AS TEXT) LIKE ?")
        return cols
    }

    /**
     * Every column is qualified with p. because the row query joins categories, brands and
     * suppliers; a bare name could then be ambiguous. CAST(p.id) is always added, so the list is
     * never empty.
     */
    private fun productSearchColumns(db: SQLiteDatabase): MutableList<String> {
        val cols = mutableListOf<String>()
        listOf("designation", "libelle", "name", "product_name").forEach { col ->
            if (columnExists(db, "products", col)) cols.add("p.$col LIKE ?")
        }
        listOf("code_bar", "ean", "reference", "shelf", "barcodes_json").forEach { col ->
            if (columnExists(db, "products", col)) cols.add("p.$col LIKE ?")
        }
        cols.add("CAST(p.id AS TEXT) LIKE ?")
        return cols
    }

    /**
     * The count runs on products p without joins. That works because every search column is on p,
     * and LEFT JOINs add no rows as long as each joined id matches at most one row.
     */
    private fun readProducts(db: SQLiteDatabase, page: Int, search: String?): ModuleListResponse? {
        if (!tableExists(db, "products")) return null
        val labelCol = productLabelColumn(db)
        val where = mutableListOf("1=1")
        val args = mutableListOf<String>()
        if (!search.isNullOrBlank()) {
            val term = "%$search%"
            val cols = productSearchColumns(db)
            if (cols.isNotEmpty()) {
                where.add("(${cols.joinToString(" OR ")})")
                repeat(cols.size) { args.add(term) }
            }
        }
        val whereClause = where.joinToString(" AND ")
        val total = scalarInt(db, "SELECT COUNT(*) FROM products p WHERE $whereClause", args.toTypedArray())
        val limit = ListPagination.PAGE_SIZE
        val offset = (page.coerceAtLeast(1) - 1) * limit
        // Without a label column, products are sorted by id.
        val orderBy = labelCol?.let { "$it COLLATE NOCASE" } ?: "p.id"
        val items = mutableListOf<ModuleListItem>()
        db.rawQuery(
            """
            ${buildProductsQuery(db)}
            WHERE $whereClause
            ORDER BY $orderBy
            LIMIT $limit OFFSET $offset
        """.trimIndent(),
            args.toTypedArray(),
        ).use { cursor ->
            while (cursor.moveToNext()) items.add(mapProductRow(cursorToMap(cursor)))
        }
        return ModuleListResponse(ok = true, page = page, limit = limit, total = total, items = items)
    }

    /**
     * The subtitle joins the non-blank category and brand with " · ": category "Outils" and a
     * blank brand give "Outils", and both blank gives null.
     */
    private fun mapProductRow(row: Map<String, Any?>): ModuleListItem {
        val category = firstValue(row, "category_name")
        val brand = firstValue(row, "brand_name")
        val subtitle = listOf(category, brand).filter { it.isNotBlank() }.joinToString(" · ")
        return ModuleListItem(
            id = (row["id"] as? Number)?.toInt() ?: 0,
            name = firstValue(row, "designation", "libelle", "name", "product_name"),
            subtitle = subtitle.ifBlank { null },
            barcode = firstValue(row, "code_bar", "barcode"),
            ean = firstValue(row, "ean"),
            price = round2(numberOf(row, "retail_price")),
            purchasePrice = round2(numberOf(row, "purchase_price")),
            wholesalePrice = round2(numberOf(row, "wholesale_price")),
            semiWholesalePrice = round2(numberOf(row, "semi_wholesale_price")),
            taxPercent = round2(numberOf(row, "tax_percent")),
            stock = round2(numberOf(row, "stock")),
            shelf = firstValue(row, "shelf"),
            color = firstValue(row, "color"),
            size = firstValue(row, "size"),
            alertQuantity = round2(numberOf(row, "alert_quantity")),
            expiryDate = firstValue(row, "expiry_date"),
            batchNumber = firstValue(row, "batch_number"),
            categoryName = category.ifBlank { null },
            brandName = brand.ifBlank { null },
            supplierName = firstValue(row, "supplier_name").ifBlank { null },
        )
    }

    /**
     * The search covers sc.name only when service_categories exists, because otherwise the sc
     * alias would not be defined in the count or the page query.
     */
    private fun readServices(db: SQLiteDatabase, page: Int, search: String?): ModuleListResponse? {
        if (!tableExists(db, "services")) return null
        val where = mutableListOf("1=1")
        val args = mutableListOf<String>()
        if (!search.isNullOrBlank()) {
            val term = "%$search%"
            if (tableExists(db, "service_categories")) {
                where.add("(s.name LIKE ? OR s.description LIKE ? OR sc.name LIKE ?)")
                repeat(3) { args.add(term) }
            } else {
                where.add("(s.name LIKE ? OR s.description LIKE ?)")
                repeat(2) { args.add(term) }
            }
        }
        val whereClause = where.joinToString(" AND ")
        // The count uses the same join as buildServicesQuery whenever the search may reference
        // sc.name.
        val fromCount = if (tableExists(db, "service_categories")) {
            "services s LEFT JOIN service_categories sc ON sc.id = s.category_id"
        } else {
            "services s"
        }
        val total = scalarInt(
            db,
            "SELECT COUNT(*) FROM $fromCount WHERE $whereClause",
            args.toTypedArray(),
        )
        val limit = ListPagination.PAGE_SIZE
        val offset = (page.coerceAtLeast(1) - 1) * limit
        val items = mutableListOf<ModuleListItem>()
        db.rawQuery(
            """
            ${buildServicesQuery(db)}
            WHERE $whereClause
            ORDER BY s.name COLLATE NOCASE
            LIMIT $limit OFFSET $offset
        """.trimIndent(),
            args.toTypedArray(),
        ).use { cursor ->
            while (cursor.moveToNext()) items.add(mapServiceRow(cursorToMap(cursor)))
        }
        return ModuleListResponse(ok = true, page = page, limit = limit, total = total, items = items)
    }

    /**
     * The service category is carried in the activity field, and the description becomes the
     * subtitle.
     */
    private fun mapServiceRow(row: Map<String, Any?>): ModuleListItem {
        val category = firstValue(row, "category_name")
        val description = firstValue(row, "description")
        return ModuleListItem(
            id = (row["id"] as? Number)?.toInt() ?: 0,
            name = firstValue(row, "name"),
            subtitle = description.ifBlank { null },
            activity = category.ifBlank { null },
            price = round2(numberOf(row, "price")),
        )
    }

    /**
     * Legacy tables are read with SELECT * and sorted by id; maintenance_repairs gets joins, a
     * wider search and date-based sorting. Both paths map rows through mapMaintenanceRow.
     */
    private fun readMaintenanceRepairs(db: SQLiteDatabase, page: Int, search: String?): ModuleListResponse? {
        val table = resolveMaintenanceTable(db) ?: return null
        if (table != "maintenance_repairs") {
            val where = mutableListOf("1=1")
            val args = mutableListOf<String>()
            if (!search.isNullOrBlank()) {
                // These tables hold only one of the two client-name spellings, so only the columns
                // the table has are searched.
                val cols = listOf("client_name", "clientName", "description", "status").filter { columnExists(db, table, it) }
                where.add(cols.joinToString(" OR ", "(", ")") { "$it LIKE ?" })
                // One argument is bound for each column that survived the filter above.
                val term = "%$search%"
                repeat(cols.size) { args.add(term) }
            }
            val whereClause = where.joinToString(" AND ")
            val total = scalarInt(db, "SELECT COUNT(*) FROM $table WHERE $whereClause", args.toTypedArray())
            val limit = ListPagination.PAGE_SIZE
            val offset = (page.coerceAtLeast(1) - 1) * limit
            val items = mutableListOf<ModuleListItem>()
            // Legacy rows are sorted by id only, newest id first.
            db.rawQuery(
                """
                SELECT * FROM $table
                WHERE $whereClause
                ORDER BY id DESC
                LIMIT $limit OFFSET $offset
            """.trimIndent(),
                args.toTypedArray(),
            ).use { cursor ->
                while (cursor.moveToNext()) items.add(mapMaintenanceRow(cursorToMap(cursor)))
            }
            return ModuleListResponse(ok = true, page = page, limit = limit, total = total, items = items)
        }
        // Modern path: the columns below are assumed to exist on maintenance_repairs, while joined
        // names are added only when their tables exist.
        val where = mutableListOf("1=1")
        val args = mutableListOf<String>()
        if (!search.isNullOrBlank()) {
            val term = "%$search%"
            val cols = mutableListOf(
                "r.client_name", "r.client_phone", "r.model_name", "r.imei", "r.serial_number", "r.description", "r.technician",
            )
            // Joined names are searched only where buildMaintenanceRepairsFrom added their join.
            if (tableExists(db, "maintenance_devices")) cols.add("d.name")
            if (tableExists(db, "maintenance_brands")) cols.add("b.name")
            if (tableExists(db, "maintenance_faults")) cols.add("f.name")
            where.add(cols.joinToString(" OR ", "(", ")") { "$it LIKE ?" })
            repeat(cols.size) { args.add(term) }
        }
        // Built once and reused by the count, so the count and the page use the same joins.
        val fromSql = buildMaintenanceRepairsFrom(db)
        val whereClause = where.joinToString(" AND ")
        val total = scalarInt(
            db,
            "SELECT COUNT(*) FROM $fromSql WHERE $whereClause",
            args.toTypedArray(),
        )
        val limit = ListPagination.PAGE_SIZE
        val offset = (page.coerceAtLeast(1) - 1) * limit
        val items = mutableListOf<ModuleListItem>()
        // Sorted by reception date, newest first, then by id, so rows with the same date keep a
        // stable order.
        db.rawQuery(
            """
                ${buildMaintenanceRepairsQuery(db)}
                WHERE $whereClause
                ORDER BY r.date_received DESC, r.id DESC
                LIMIT $limit OFFSET $offset
            """.trimIndent(),
            args.toTypedArray(),
        ).use { cursor ->
            while (cursor.moveToNext()) items.add(mapMaintenanceRow(cursorToMap(cursor)))
        }
        return ModuleListResponse(ok = true, page = page, limit = limit, total = total, items = items)
    }

    /**
     * Serves both repair paths, so the joined aliases are simply blank for legacy rows. Device
     * "Téléphone", a blank brand and model "A10" give "Téléphone A10"; all blank with id 7 gives
     * "Réparation #7". The subtitle joins the client name and the fault with " · ".
     */
    private fun mapMaintenanceRow(row: Map<String, Any?>): ModuleListItem {
        val device = firstValue(row, "device_name", "equipment")
        val brand = firstValue(row, "brand_name")
        val model = firstValue(row, "model_name")
        val fault = firstValue(row, "fault_name")
        val clientName = firstValue(row, "client_name", "clientName")
        val id = (row["id"] as? Number)?.toInt() ?: 0
        val equipmentParts = listOf(device, brand, model).filter { it.isNotBlank() }
        val designation = equipmentParts.joinToString(" ").ifBlank { "Réparation #$id" }
        val libelle = listOfNotNull(clientName.takeIf { it.isNotBlank() }, fault.takeIf { it.isNotBlank() }).joinToString(" · ")
        return ModuleListItem(
            id = id,
            name = designation,
            subtitle = libelle.ifBlank { null },
            clientName = clientName.ifBlank { null },
            phone = firstValue(row, "client_phone", "clientPhone", "phone").ifBlank { null },
            date = firstValue(row, "date_received", "date", "created_at"),
            total = round2(
                if (row["estimated_cost"] is Number) (row["estimated_cost"] as Number).toDouble()
                else (row["cost"] as? Number)?.toDouble() ?: 0.0
            ),
            status = firstValue(row, "status").ifBlank { null },
        )
    }

    /**
     * Returns null without a plannings table. Search and sort columns are chosen only from the
     * columns the table actually has.
     */
    private fun readPlannings(db: SQLiteDatabase, page: Int, search: String?): ModuleListResponse? {
        if (!tableExists(db, "plannings")) return null
        val where = mutableListOf("1=1")
        val args = mutableListOf<String>()
        if (!search.isNullOrBlank()) {
            // Plannings come in camelCase or snake_case columns, as mapPlanningRow reads them.
            val cols = listOf(
                "clientName", "client_name", "clientPhone", "client_phone", "serviceType", "service_type",
                "serviceDescription", "service_description", "notes", "status", "priority",
            ).filter { columnExists(db, "plannings", it) }
            where.add(cols.joinToString(" OR ", "(", ")") { "$it LIKE ?" })
            val term = "%$search%"
            repeat(cols.size) { args.add(term) }
        }
        val whereClause = where.joinToString(" AND ")
        // Sorts by the first scheduling column present, giving for example "scheduledDate DESC, id
        // DESC"; with none present the order is just "id DESC".
        val dateCol = listOf("scheduledDate", "scheduled_date", "date").firstOrNull { columnExists(db, "plannings", it) }
        val total = scalarInt(db, "SELECT COUNT(*) FROM plannings WHERE $whereClause", args.toTypedArray())
        val limit = ListPagination.PAGE_SIZE
        val offset = (page.coerceAtLeast(1) - 1) * limit
        val items = mutableListOf<ModuleListItem>()
        db.rawQuery(
            """
            SELECT * FROM plannings
            WHERE $whereClause
            ORDER BY ${dateCol?.let { "$it DESC, " }.orEmpty()}id DESC
            LIMIT $limit OFFSET $offset
        """.trimIndent(),
            args.toTypedArray(),
        ).use { cursor ->
            while (cursor.moveToNext()) items.add(mapPlanningRow(cursorToMap(cursor)))
        }
        return ModuleListResponse(ok = true, page = page, limit = limit, total = total, items = items)
    }

    private fun mapPlanningRow(row: Map<String, Any?>): ModuleListItem {
        val clientName = firstValue(row, "clientName", "client_name")
        val serviceType = firstValue(row, "serviceType", "service_type")
        val serviceDescription = firstValue(row, "serviceDescription", "service_description")
        val scheduledDate = firstValue(row, "scheduledDate", "scheduled_date", "date")
        val scheduledTime = firstValue(row, "scheduledTime", "scheduled_time", "time")
        val scheduledLabel = listOf(scheduledDate, scheduledTime).filter { it.isNotBlank() }.joinToString(" ")
        // A non-numeric value is treated as absent. With paymentAmount 0 and revenue 5000 the
        // total is 5000; with paymentAmount 2000 it is 2000; with neither it is 0.0.
        val paymentAmount = (row["paymentAmount"] as? Number)?.toDouble()
        val revenue = (row["revenue"] as? Number)?.toDouble()
        // A positive payment takes precedence over the planned revenue.
        val amount = when {
            paymentAmount != null && paymentAmount > 0 -> paymentAmount
            revenue != null -> revenue
            else -> 0.0
        }
        // A blank client name makes the list name "Planning #id". The priority is carried in the
        // activity field.
        val id = (row["id"] as? Number)?.toInt() ?: 0
        return ModuleListItem(
            id = id,
            name = clientName.ifBlank { "Planning #$id" },
            clientName = clientName.ifBlank { null },
            subtitle = listOf(serviceType, serviceDescription).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { null },
            phone = firstValue(row, "clientPhone", "client_phone", "phone").ifBlank { null },
            date = scheduledLabel.ifBlank { null },
            total = round2(amount),
            status = firstValue(row, "status").ifBlank { null },
            activity = firstValue(row, "priority").ifBlank { null },
        )
    }

    /**
     * Prefers "sales" and otherwise uses "sales_invoices". The return inside the when leaves
     * readSales with null when neither table exists.
     */
    private fun readSales(db: SQLiteDatabase, page: Int, search: String?): ModuleListResponse? {
        val table = when {
            tableExists(db, "sales") -> "sales"
            tableExists(db, "sales_invoices") -> "sales_invoices"
            else -> return null
        }
        return readInvoiceDocs(db, page, search, table)
    }

    /**
     * Column names are chosen per table: invoice_number or else id for the reference, total_ttc or
     * else total_amount for the total, and date or invoice_date for the date. The client column
     * may be client_name, customer_name or nothing.
     */
    private fun readInvoiceDocs(db: SQLiteDatabase, page: Int, search: String?, table: String): ModuleListResponse? {
        if (!tableExists(db, table)) return null
        val refCol = if (columnExists(db, table, "invoice_number")) "invoice_number" else "id"
        val totalCol = if (columnExists(db, table, "total_ttc")) "total_ttc" else "total_amount"
        val dateCol = when {
            columnExists(db, table, "date") -> "date"
            columnExists(db, table, "invoice_date") -> "invoice_date"
            else -> "date"
        }
        val clientCol = when {
            columnExists(db, table, "client_name") -> "client_name"
            columnExists(db, table, "customer_name") -> "customer_name"
            else -> null
        }
        val where = mutableListOf("1=1")
        val args = mutableListOf<String>()
        if (!search.isNullOrBlank()) {
            val term = "%$search%"
            val cols = invoiceDocSearchColumns(db, table, refCol, clientCol)
            // invoiceDocSearchColumns always returns at least two entries, so this guard always
            // passes; one argument is bound per entry.
            if (cols.isNotEmpty()) {
                where.add("(${cols.joinToString(" OR ")})")
                repeat(cols.size) { args.add(term) }
            }
        }
        val whereClause = where.joinToString(" AND ")
        val total = scalarInt(db, "SELECT COUNT(*) FROM $table WHERE $whereClause", args.toTypedArray())
        val limit = ListPagination.PAGE_SIZE
        val offset = (page.coerceAtLeast(1) - 1) * limit
        // Every selected column is aliased to a fixed name, so the cursor reads below work
        // whichever source columns were chosen. Without a client column, getStringOrNull finds no
        // client_name and returns null.
        val clientSelect = clientCol?.let { ", $it as client_name" } ?: ""
        val items = mutableListOf<ModuleListItem>()
        db.rawQuery(
            """
            SELECT id, $refCol as invoice_number, $dateCol as date, $totalCol as total$clientSelect
            FROM $table WHERE $whereClause
            ORDER BY $dateCol DESC, id DESC
            LIMIT $limit OFFSET $offset
        """.trimIndent(),
            args.toTypedArray(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // getColumnIndexOrThrow makes a missing id column throw, and withDb turns that
                // into a null list.
                items.add(
                    ModuleListItem(
                        id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                        invoiceNumber = cursor.getStringOrNull("invoice_number").orEmpty(),
                        clientName = cursor.getStringOrNull("client_name"),
                        date = cursor.getStringOrNull("date").orEmpty(),
                        total = round2(cursor.getDoubleOrNull("total") ?: 0.0),
                    )
                )
            }
        }
        return ModuleListResponse(ok = true, page = page, limit = limit, total = total, items = items)
    }

    /**
     * Same shape as readInvoiceDocs, with a return_number fallback for the reference. The total
     * uses total_amount only when total_ttc is absent and total_amount is present.
     */
    private fun readPurchaseDocs(db: SQLiteDatabase, page: Int, search: String?, table: String): ModuleListResponse? {
        if (!tableExists(db, table)) return null
        val refCol = when {
            columnExists(db, table, "invoice_number") -> "invoice_number"
            columnExists(db, table, "return_number") -> "return_number"
            else -> "id"
        }
        val totalCol = if (!columnExists(db, table, "total_ttc") && columnExists(db, table, "total_amount")) {
            "total_amount"
        } else {
            "total_ttc"
        }
        val dateCol = when {
            columnExists(db, table, "date") -> "date"
            columnExists(db, table, "invoice_date") -> "invoice_date"
            else -> "date"
        }
        val supplierCol = if (columnExists(db, table, "supplier_name")) "supplier_name" else null
        val where = mutableListOf("1=1")
        val args = mutableListOf<String>()
        if (!search.isNullOrBlank()) {
            val term = "%$search%"
            if (supplierCol != null) {
                where.add("($refCol LIKE ? OR $supplierCol LIKE ?)")
                args.add(term); args.add(term)
            } else {
                where.add("$refCol LIKE ?")
                args.add(term)
            }
        }
        val whereClause = where.joinToString(" AND ")
        val total = scalarInt(db, "SELECT COUNT(*) FROM $table WHERE $whereClause", args.toTypedArray())
        val limit = ListPagination.PAGE_SIZE
        val offset = (page.coerceAtLeast(1) - 1) * limit
        // The supplier name is aliased to client_name, so purchase items carry the supplier in
        // clientName.
        val supplierSelect = supplierCol?.let { ", $it as client_name" } ?: ""
        // Status is selected only when the column exists; otherwise getStringOrNull returns null
        // for every row.
        val statusColRef = if (columnExists(db, table, "status")) ", status" else ""
        val items = mutableListOf<ModuleListItem>()
        db.rawQuery(
            """
            SELECT id, $refCol as invoice_number, $dateCol as date, $totalCol as total$supplierSelect$statusColRef
            FROM $table WHERE $whereClause
            ORDER BY $dateCol DESC, id DESC
            LIMIT $limit OFFSET $offset
        """.trimIndent(),
            args.toTypedArray(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                items.add(
                    ModuleListItem(
                        id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                        invoiceNumber = cursor.getStringOrNull("invoice_number").orEmpty(),
                        clientName = cursor.getStringOrNull("client_name"),
                        date = cursor.getStringOrNull("date").orEmpty(),
                        total = round2(cursor.getDoubleOrNull("total") ?: 0.0),
                        status = cursor.getStringOrNull("status"),
                    )
                )
            }
        }
        return ModuleListResponse(ok = true, page = page, limit = limit, total = total, items = items)
    }

    /**
     * The selected columns are fixed, so a missing one makes the query throw and the whole fetch
     * return null through withDb.
     */
    private fun readExpenses(db: SQLiteDatabase, page: Int, search: String?): ModuleListResponse? {
        if (!tableExists(db, "expenses")) return null
        val where = mutableListOf("1=1")
        val args = mutableListOf<String>()
        if (!search.isNullOrBlank()) {
            where.add("(description LIKE ? OR note LIKE ? OR expense_number LIKE ? OR category LIKE ?)")
            val term = "%$search%"
            repeat(4) { args.add(term) }
        }
        val whereClause = where.joinToString(" AND ")
        val total = scalarInt(db, "SELECT COUNT(*) FROM expenses WHERE $whereClause", args.toTypedArray())
        val limit = ListPagination.PAGE_SIZE
        val offset = (page.coerceAtLeast(1) - 1) * limit
        val items = mutableListOf<ModuleListItem>()
        db.rawQuery(
            """
            SELECT id, date, amount, description, expense_number, category, payment_method
            FROM expenses WHERE $whereClause
            ORDER BY date DESC, id DESC
            LIMIT $limit OFFSET $offset
        """.trimIndent(),
            args.toTypedArray(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // A blank description falls back to the category for the name. The category also
                // fills subtitle and clientName, and the payment method goes into status.
                val desc = cursor.getStringOrNull("description").orEmpty()
                val expNum = cursor.getStringOrNull("expense_number").orEmpty()
                val category = cursor.getStringOrNull("category").orEmpty()
                items.add(
                    ModuleListItem(
                        id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                        name = desc.ifBlank { category },
                        subtitle = category.ifBlank { null },
                        invoiceNumber = expNum,
                        clientName = category.ifBlank { null },
                        date = cursor.getStringOrNull("date").orEmpty(),
                        total = round2(cursor.getDoubleOrNull("amount") ?: 0.0),
                        status = cursor.getStringOrNull("payment_method"),
                    )
                )
            }
        }
        return ModuleListResponse(ok = true, page = page, limit = limit, total = total, items = items)
    }

    /**
     * The clients and suppliers queries are not guarded by tableExists. If either table is
     * missing, scalarDouble catches the error and the figure is 0.
     */
    private fun readDashboardStats(db: SQLiteDatabase): DashboardStats {
        val totalCustomers = scalarDouble(db, "SELECT COUNT(*) FROM clients").toInt()
        val totalSuppliers = scalarDouble(db, "SELECT COUNT(*) FROM suppliers").toInt()
        // Client debts are stored as negative solde values: soldes of -300 and -200 sum to -500,
        // and abs makes that 500.
        val totalDebts = kotlin.math.abs(
            scalarDouble(db, "SELECT COALESCE(SUM(solde), 0) FROM clients WHERE type_solde = 'negatif'")
        )
        // Only positive supplier balances count as debts, each negative balance contributing 0.
        val totalSuppliersDebts = scalarDouble(
            db,
            "SELECT COALESCE(SUM(CASE WHEN solde > 0 THEN solde ELSE 0 END), 0) FROM suppliers",
        )
        // Sums total_ttc over every purchase invoice, with no date filter. The same figure is
        // passed into computeTotalExpenses, so totalExpenses includes the purchases.
        val todayPurchases = if (tableExists(db, "purchase_invoices")) {
            scalarDouble(db, "SELECT COALESCE(SUM(total_ttc), 0) FROM purchase_invoices")
        } else {
            0.0
        }
        val todaySales = computeTodaySales(db)
        val totalExpenses = computeTotalExpenses(db, todayPurchases)
        // Stock is valued here at retail price, while readFinancialReport values it at purchase
        // price. A NULL price or stock counts as 0.
        val stockValue = if (tableExists(db, "products")) {
            scalarDouble(
                db,
                "SELECT COALESCE(SUM(COALESCE(retail_price,0) * COALESCE(stock,0)), 0) FROM products",
            )
        } else {
            0.0
        }
        val capitalVal = if (tableExists(db, "capital")) {
            scalarDouble(db, "SELECT COALESCE(SUM(amount), 0) FROM capital")
        } else {
            0.0
        }
        // Example: stock 10000, capital 5000, client debts 500 and sales 2000, minus supplier
        // debts 1000 and expenses 3000, give 13500. The estimate is 2.5 percent of that, 337.5,
        // and is 0 whenever netWealth is zero or negative. stockValue and capitalVal feed only
        // this figure.
        val netWealth = (stockValue + capitalVal + totalDebts + todaySales) - totalSuppliersDebts - totalExpenses
        val totalZakat = if (netWealth > 0.0) netWealth * 0.025 else 0.0
        return DashboardStats(
            totalCustomers = totalCustomers,
            totalSuppliers = totalSuppliers,
            totalDebts = round2(totalDebts),
            totalSuppliersDebts = round2(totalSuppliersDebts),
            todayPurchases = round2(todayPurchases),
            todaySales = round2(todaySales),
            totalExpenses = round2(totalExpenses),
            zakatEstimate = round2(totalZakat),
        )
    }

    /**
     * The company capital is capital + sales + stock at purchase price; the global expenses are
     * purchases + expenses + worker payments + TVA + stamp duty + zakat paid. Net revenue is the
     * first minus the second. Each source is optional and counts as 0 when its table is absent.
     */
    private fun readFinancialReport(db: SQLiteDatabase): FinancialReportData {
        val capitalFromShop = if (tableExists(db, "capital")) {
            scalarDouble(db, "SELECT COALESCE(SUM(amount), 0) FROM capital")
        } else {
            0.0
        }
        // Reuses the same multi-source sales total as the dashboard, so the two views report the
        // same sales figure.
        val totalSales = computeTodaySales(db)
        val stockValueHT = if (tableExists(db, "products")) {
            scalarDouble(
                db,
                "SELECT COALESCE(SUM(COALESCE(purchase_price, 0) * COALESCE(stock, 0)), 0) FROM products",
            )
        } else {
            0.0
        }
        val totalPurchases = if (tableExists(db, "purchase_invoices")) {
            scalarDouble(db, "SELECT COALESCE(SUM(total_ttc), 0) FROM purchase_invoices")
        } else {
            0.0
        }
        val totalExpenses = if (tableExists(db, "expenses")) {
            scalarDouble(db, "SELECT COALESCE(SUM(amount), 0) FROM expenses")
        } else {
            0.0
        }
        val totalWorkerPayments = if (tableExists(db, "worker_payments")) {
            scalarDouble(db, "SELECT COALESCE(SUM(montant), 0) FROM worker_payments")
        } else {
            0.0
        }
        val totalTvaSales = if (tableExists(db, "sales_invoices")) {
            scalarDouble(db, "SELECT COALESCE(SUM(tva_amount), 0) FROM sales_invoices")
        } else {
            0.0
        }
        val totalStampDuty = if (tableExists(db, "sales_invoices")) {
            scalarDouble(db, "SELECT COALESCE(SUM(stamp_duty), 0) FROM sales_invoices")
        } else {
            0.0
        }
        // TVA and stamp duty are both read from sales_invoices and reported both separately and as
        // a combined total.
        val totalFiscalTaxes = totalTvaSales + totalStampDuty
        val totalZakatPaid = if (tableExists(db, "zakat_payments")) {
            scalarDouble(db, "SELECT COALESCE(SUM(amount), 0) FROM zakat_payments")
        } else {
            0.0
        }
        val capitalCompany = capitalFromShop + totalSales + stockValueHT
        val totalGlobalExpenses = totalPurchases + totalExpenses + totalWorkerPayments + totalFiscalTaxes + totalZakatPaid
        val netRevenue = capitalCompany - totalGlobalExpenses
        return FinancialReportData(
            capitalInjected = round2(capitalFromShop),
            totalSales = round2(totalSales),
            stockPurchaseValueHt = round2(stockValueHT),
            totalCompanyCapital = round2(capitalCompany),
            totalPurchases = round2(totalPurchases),
            operationalExpenses = round2(totalExpenses),
            workerPayments = round2(totalWorkerPayments),
            totalTvaSales = round2(totalTvaSales),
            totalStampSales = round2(totalStampDuty),
            totalTaxes = round2(totalFiscalTaxes),
            zakatPaid = round2(totalZakatPaid),
            totalAllExpenses = round2(totalGlobalExpenses),
            netRevenue = round2(netRevenue),
        )
    }

    /**
     * Adds up every income source whose table exists, with no date filter. Only paid rows count
     * from sales, and planning income uses paymentAmount. If one query fails, for example on a
     * missing column, scalarDouble makes that source 0 and the others still count.
     */
    private fun computeTodaySales(db: SQLiteDatabase): Double {
        var total = 0.0
        if (tableExists(db, "sales")) {
            total += scalarDouble(db, "SELECT COALESCE(SUM(total_amount), 0) FROM sales WHERE status = 'paid'")
        }
        if (tableExists(db, "delivery_notes")) {
            total += scalarDouble(db, "SELECT COALESCE(SUM(total_ttc), 0) FROM delivery_notes")
        }
        if (tableExists(db, "sales_invoices")) {
            // Invoices whose note contains this marker are left out of the sum, while
            // delivery_notes are summed in full above.
            total += scalarDouble(
                db,
                "SELECT COALESCE(SUM(total_ttc), 0) FROM sales_invoices WHERE IFNULL(note, '') NOT LIKE '%Transféré depuis BL%'",
            )
        }
        if (tableExists(db, "plannings")) {
            total += scalarDouble(db, "SELECT COALESCE(SUM(paymentAmount), 0) FROM plannings")
        }
        if (tableExists(db, "client_payments")) {
            total += scalarDouble(db, "SELECT COALESCE(SUM(amount), 0) FROM client_payments")
        }
        if (tableExists(db, "maintenance_repairs")) {
            // The status match is exact and case-sensitive, which is why both capitalisations
            // appear in the list. Repairs in any other status add nothing.
            total += scalarDouble(
                db,
                "SELECT COALESCE(SUM(estimated_cost), 0) FROM maintenance_repairs WHERE status IN ('terminé','completed','Terminé','Completed','waiting_paid','completed_paid')",
            )
        }
        return total
    }

    /**
     * Starts from the purchase total the caller passes in and adds expenses, worker payments,
     * zakat payments, TVA and stamp duty. It is the same set of sources readFinancialReport sums
     * in totalGlobalExpenses.
     */
    private fun computeTotalExpenses(db: SQLiteDatabase, todayPurchases: Double): Double {
        var total = todayPurchases
        if (tableExists(db, "expenses")) {
            total += scalarDouble(db, "SELECT COALESCE(SUM(amount), 0) FROM expenses")
        }
        if (tableExists(db, "worker_payments")) {
            total += scalarDouble(db, "SELECT COALESCE(SUM(montant), 0) FROM worker_payments")
        }
        if (tableExists(db, "zakat_payments")) {
            total += scalarDouble(db, "SELECT COALESCE(SUM(amount), 0) FROM zakat_payments")
        }
        if (tableExists(db, "sales_invoices")) {
            total += scalarDouble(db, "SELECT COALESCE(SUM(tva_amount), 0) FROM sales_invoices")
            total += scalarDouble(db, "SELECT COALESCE(SUM(stamp_duty), 0) FROM sales_invoices")
        }
        return total
    }

    /**
     * Produces six points, oldest month first, ending with the current month. Each point adds
     * sales_invoices and sales totals for that calendar month and expresses them in thousands.
     */
    private fun readSalesRate(db: SQLiteDatabase): List<SalesRatePoint> {
        val monthNames = listOf("Jan", "Fév", "Mar", "Avr", "Mai", "Juin", "Juil", "Aoû", "Sep", "Oct", "Nov", "Déc")
        val result = mutableListOf<SalesRatePoint>()
        for (i in 5 downTo 0) {
            // A new Calendar is taken on each pass, so subtracting i months always counts back
            // from now. In January, i = 1 lands on December of the previous year.
            val calendar = java.util.Calendar.getInstance()
            calendar.add(java.util.Calendar.MONTH, -i)
            // Builds the year-month key compared against strftime('%Y-%m', date). A date string
            // SQLite cannot parse gives NULL there and matches no month.
            val ym = String.format("%04d-%02d", calendar.get(java.util.Calendar.YEAR), calendar.get(java.util.Calendar.MONTH) + 1)
            var monthlySales = 0.0
            if (tableExists(db, "sales_invoices")) {
                monthlySales += scalarDouble(
                    db,
                    "SELECT COALESCE(SUM(total_ttc), 0) FROM sales_invoices WHERE strftime('%Y-%m', date) = ?",
                    arrayOf(ym),
                )
            }
            if (tableExists(db, "sales")) {
                monthlySales += scalarDouble(
                    db,
                    "SELECT COALESCE(SUM(total_amount), 0) FROM sales WHERE strftime('%Y-%m', date) = ?",
                    arrayOf(ym),
                )
            }
            // Calendar months run from 0 to 11, which always index the twelve labels, so the ym
            // fallback is never needed.
            val label = monthNames.getOrElse(calendar.get(java.util.Calendar.MONTH)) { ym }
            // Dividing by 1000 and converting to Int truncates, so 2499.99 gives 2 and anything
            // under 1000 gives 0.
            result.add(SalesRatePoint(label = label, sales = (monthlySales / 1000).toInt()))
        }
        return result
    }

    /**
     * Ranks up to ten products by quantity sold over the last twelve months, parsing JSON line
     * items from sales notes, delivery notes and sales invoices, with an item table as fallback.
     * Each point gets a percentage of the counted total and a color by rank.
     */
    private fun readProductSales(db: SQLiteDatabase): List<ProductSalesPoint> {
        val monthFormat = java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.US)
        val cutoffCal = java.util.Calendar.getInstance()
        // Eleven months back, set to day 1, so the current month plus the eleven before it are
        // included. The cutoff is formatted as yyyy-MM for a text comparison.
        cutoffCal.add(java.util.Calendar.MONTH, -11)
        cutoffCal.set(java.util.Calendar.DAY_OF_MONTH, 1)
        val monthCutoff = monthFormat.format(cutoffCal.time)
        val productCountMap = linkedMapOf<String, Double>()

        // Accepts either a bare JSON array or an object with an "items" array. Quantities add up
        // across every row fed in, keyed by the trimmed name, and a parse failure skips only that
        // one row.
        fun aggregate(json: String?) {
            if (json.isNullOrBlank()) return
            try {
                val trimmed = json.trim()
                val items = if (trimmed.startsWith("[")) {
                    JSONArray(trimmed)
                } else {
                    // This return leaves only the local aggregate function, so an object without
                    // "items" contributes nothing.
                    JSONObject(trimmed).optJSONArray("items") ?: return
                }
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    // The name is the first non-blank of designation, product_name and category.
                    // An item with none of these is skipped.
                    val name = listOf(
                        item.optString("designation"),
                        item.optString("product_name"),
                        item.optString("category"),
                    ).firstOrNull { it.isNotBlank() }?.trim() ?: continue
                    if (name.equals("Sans Catégorie", ignoreCase = true)) continue
                    // quantite is checked before quantity. A missing or non-numeric value gives 0,
                    // and zero or negative quantities are skipped.
                    val qty = when {
                        item.has("quantite") -> item.optDouble("quantite", 0.0)
                        item.has("quantity") -> item.optDouble("quantity", 0.0)
                        else -> 0.0
                    }
                    if (qty <= 0.0) continue
                    productCountMap[name] = (productCountMap[name] ?: 0.0) + qty
                }
            } catch (_: Exception) { /* ignore malformed json */ }
        }

        // Sales notes are read as line-item JSON; notes that do not parse add nothing.
        if (tableExists(db, "sales") && columnExists(db, "sales", "note")) {
            val dateCol = when {
                columnExists(db, "sales", "date") -> "date"
                else -> null
            }
            // substr(date, 1, 7) takes the year-month prefix. The >= comparison is textual, which
            // follows calendar order for zero-padded yyyy-MM prefixes.
            val sql = if (dateCol != null) {
                """
                    SELECT note FROM sales
                    WHERE note IS NOT NULL AND TRIM(note) != ''
                    AND substr($dateCol, 1, 7) >= ?
                """.trimIndent()
            } else {
                "SELECT note FROM sales WHERE note IS NOT NULL AND TRIM(note) != ''"
            }
            // Without a date column, every non-blank row is read, with no bound arguments.
            val args = if (dateCol != null) arrayOf(monthCutoff) else null
            db.rawQuery(sql, args).use { c ->
                while (c.moveToNext()) aggregate(c.getString(0))
            }
        }
        if (tableExists(db, "delivery_notes") && columnExists(db, "delivery_notes", "products_json")) {
            val dateCol = when {
                columnExists(db, "delivery_notes", "date") -> "date"
                else -> null
            }
            val sql = if (dateCol != null) {
                """
                    SELECT products_json FROM delivery_notes
                    WHERE products_json IS NOT NULL AND TRIM(products_json) != ''
                    AND substr($dateCol, 1, 7) >= ?
                """.trimIndent()
            } else {
                "SELECT products_json FROM delivery_notes\nWHERE products_json IS NOT NULL AND TRIM(products_json) != ''"
            }
            val args = if (dateCol != null) arrayOf(monthCutoff) else null
            db.rawQuery(sql, args).use { c ->
                while (c.moveToNext()) aggregate(c.getString(0))
            }
        }
        if (tableExists(db, "sales_invoices") && columnExists(db, "sales_invoices", "products_json")) {
            val dateCol = when {
                columnExists(db, "sales_invoices", "date") -> "date"
                else -> null
            }
            // The marker exclusion is added only when a note column exists, since referencing a
            // missing column would make the query fail.
            val invoiceExclusion = if (columnExists(db, "sales_invoices", "note")) {
                "AND IFNULL(note, '') NOT LIKE '%Transféré depuis BL%'"
            } else {
                ""
            }
            val sql = if (dateCol != null) {
                """
                    SELECT products_json FROM sales_invoices
                    WHERE products_json IS NOT NULL AND TRIM(products_json) != ''
                    $invoiceExclusion
                    AND substr($dateCol, 1, 7) >= ?
                """.trimIndent()
            } else {
                """
                    SELECT products_json FROM sales_invoices
                    WHERE products_json IS NOT NULL AND TRIM(products_json) != ''
                    $invoiceExclusion
                """.trimIndent()
            }
            val args = if (dateCol != null) arrayOf(monthCutoff) else null
            db.rawQuery(sql, args).use { c ->
                while (c.moveToNext()) aggregate(c.getString(0))
            }
        }
        // The item table is used only when the JSON sources produced nothing at all. It is grouped
        // by name, limited to the ten largest, and ignores the twelve-month window.
        if (productCountMap.isEmpty()) {
            val table = when {
                tableExists(db, "sale_items") -> "sale_items"
                tableExists(db, "sales_items") -> "sales_items"
                else -> null
            }
            if (table != null) {
                db.rawQuery(
                    """
                    SELECT COALESCE(product_name, name, 'Produit') as name, COALESCE(SUM(quantity), 0) as qty
                    FROM $table
                    GROUP BY COALESCE(product_name, name, 'Produit')
                    ORDER BY qty DESC
                    LIMIT 10
                """.trimIndent(),
                    null,
                ).use { c ->
                    while (c.moveToNext()) {
                        val name = c.getStringOrNull("name").orEmpty().ifBlank { "Produit" }
                        val qty = c.getDoubleOrNull("qty") ?: 0.0
                        if (qty > 0) productCountMap[name] = (productCountMap[name] ?: 0.0) + qty
                    }
                }
            }
        }
        // An empty list is returned when no source produced a positive quantity.
        if (productCountMap.isEmpty()) return emptyList()
        val colors = listOf(
            "#10b981", "#3b82f6", "#f59e0b", "#14b8a6", "#8b5cf6",
            "#ef4444", "#ec4899", "#f97316", "#06b6d4", "#84cc16",
        )
        // Percentages are shares of the total counted before the top ten are taken, rounded and
        // never below 1. Counts 60, 30 and 10 give 60, 30 and 10; a 0.2 percent share shows as 1.
        // Sales figures are truncated to whole numbers.
        val totalCount = productCountMap.values.sum()
        return productCountMap.entries
            .sortedByDescending { it.value }
            .take(10)
            .mapIndexed { index, (name, count) ->
                val percentage = if (totalCount > 0) kotlin.math.max(1, kotlin.math.round((count / totalCount) * 100).toInt()) else 0
                ProductSalesPoint(
                    name = name,
                    sales = count.toInt(),
                    percentage = percentage,
                    color = colors.getOrElse(index) { "#94a3b8" },
                )
            }
    }

    /**
     * Matches only objects of type 'table', so a view of the same name reports false. The name
     * comparison uses SQLite's default binary collation, which is case-sensitive.
     */
    private fun tableExists(db: SQLiteDatabase, table: String): Boolean {
        db.rawQuery(
            "SELECT name FROM sqlite_master WHERE type='table' AND name = ?",
            arrayOf(table),
        ).use { cursor ->
            return cursor.moveToFirst()
        }
    }

    private fun columnExists(db: SQLiteDatabase, table: String, column: String): Boolean {
        db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getStringOrNull("name") ?: continue
                if (name.equals(column, ignoreCase = true)) return true
            }
        }
        return false
    }

    /**
     * Any failure in preparing or running the query becomes 0.0, and so does a result with no
     * rows. Callers wrap sums in COALESCE so that an empty table gives 0 rather than NULL.
     */
    private fun scalarDouble(db: SQLiteDatabase, sql: String, args: Array<String>? = null): Double {
        return runCatching {
            db.rawQuery(sql, args).use { cursor ->
                if (cursor.moveToFirst()) cursor.getDouble(0) else 0.0
            }
        }.getOrDefault(0.0)
    }

    /**
     * Converts by truncating toward zero, which suits the COUNT(*) queries it serves.
     */
    private fun scalarInt(db: SQLiteDatabase, sql: String, args: Array<String>? = null): Int {
        return scalarDouble(db, sql, args).toInt()
    }

    /**
     * Copies one row into an ordered map. INTEGER columns become Long and FLOAT columns Double, so
     * numberOf and the "as? Number" casts work; any other type is read as a String. A number
     * stored as text therefore stays a String and reads as 0.0. If two columns share a name, the
     * later one wins.
     */
    private fun cursorToMap(cursor: Cursor): Map<String, Any?> {
        val row = linkedMapOf<String, Any?>()
        for (i in 0 until cursor.columnCount) {
            val name = cursor.getColumnName(i)
            val value: Any? = when (cursor.getType(i)) {
                Cursor.FIELD_TYPE_NULL -> null
                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
                else -> cursor.getString(i)
            }
            row[name] = value
        }
        return row
    }

    /**
     * Returns 0.0 for a missing key, a NULL value or a non-numeric value.
     */
    private fun numberOf(row: Map<String, Any?>, key: String): Double =
        (row[key] as? Number)?.toDouble() ?: 0.0

    /**
     * Returns the first key whose value is non-blank after trimming, or "" when none is. Numbers
     * are turned into text as they are, so a Long 0 gives "0" and stops the search.
     */
    private fun firstValue(row: Map<String, Any?>, vararg keys: String): String {
        for (key in keys) {
            val value = row[key]?.toString()?.trim().orEmpty()
            if (value.isNotEmpty()) return value
        }
        return ""
    }

    /**
     * getColumnIndex returns -1 for an unknown column, so a missing column gives null here instead
     * of throwing.
     */
    private fun Cursor.getStringOrNull(column: String): String? {
        val idx = getColumnIndex(column)
        return if (idx >= 0 && !isNull(idx)) getString(idx) else null
    }

    /**
     * Same lookup as getStringOrNull: an absent column and a NULL value both give null, so callers
     * choose the default.
     */
    private fun Cursor.getDoubleOrNull(column: String): Double? {
        val idx = getColumnIndex(column)
        return if (idx >= 0 && !isNull(idx)) getDouble(idx) else null
    }

    /**
     * kotlin.math.round sends halves to the even neighbour, so 0.125 becomes 12.5 and then 12,
     * giving 0.12.
     */
    private fun round2(value: Double): Double = kotlin.math.round(value * 100.0) / 100.0

    /**
     * Carries the three totals between the summary helpers and their callers; every field is
     * already rounded to two decimals.
     */
    private data class Finance(
        val totalPaid: Double,
        val totalDue: Double,
        val montantTotal: Double,
    )
}
