/*
 * Maps each module to the cards on its hub screen, and each card's id to the kind of list data
 * behind it. hubCards and dataKind must use the same id strings, because a card whose id has no
 * branch in dataKind resolves to null. Modules without a branch in either function, such as
 * DASHBOARD or SETTINGS, get no cards and no data kind. The extension functions map the four sales
 * data kinds back to their hub sub-view ids. The barcode and PDF flags are then derived from that
 * mapping.
 */
package com.welmenix.manager26.ui.modules

import com.welmenix.manager26.R

object ModuleDefinitions {
    /**
     * Holds every ModuleId entry in declaration order, so reordering the enum reorders this list.
     */
    val menuItems: List<ModuleId> = ModuleId.entries

    /**
     * Each card id here is the subViewId string that dataKind expects for the same module. Any
     * module not matched falls to the empty list.
     */
    fun hubCards(moduleId: ModuleId): List<HubCard> = when (moduleId) {
        ModuleId.CLIENTS -> listOf(
            HubCard("list", R.string.hub_clients_list_title, R.string.hub_clients_list_desc),
            HubCard("situation", R.string.hub_clients_situation_title, R.string.hub_clients_situation_desc),
        )
        ModuleId.SUPPLIERS -> listOf(
            HubCard("list", R.string.hub_suppliers_list_title, R.string.hub_suppliers_list_desc),
            HubCard("situation", R.string.hub_suppliers_situation_title, R.string.hub_suppliers_situation_desc),
        )
        ModuleId.PRODUCTS -> listOf(
            HubCard("stock", R.string.hub_products_stock_title, R.string.hub_products_stock_desc),
        )
        ModuleId.SERVICES -> listOf(
            HubCard("services", R.string.hub_services_title, R.string.hub_services_desc),
        )
        // These four ids must match the strings in salesHubSubViewId, or the mapping from a sales
        // kind back to its card breaks.
        ModuleId.SALES -> listOf(
            HubCard("proforma", R.string.hub_sales_proforma_title, R.string.hub_sales_proforma_desc),
            HubCard("deliveryNote", R.string.hub_sales_bl_title, R.string.hub_sales_bl_desc),
            HubCard("salesInvoice", R.string.hub_sales_invoice_title, R.string.hub_sales_invoice_desc),
            HubCard("salesListing", R.string.hub_sales_list_title, R.string.hub_sales_list_desc),
        )
        ModuleId.PURCHASES -> listOf(
            HubCard("purchaseReceipt", R.string.hub_purchases_receipt_title, R.string.hub_purchases_receipt_desc),
            HubCard("expense", R.string.hub_purchases_expense_title, R.string.hub_purchases_expense_desc),
            HubCard("returnNote", R.string.hub_purchases_return_title, R.string.hub_purchases_return_desc),
        )
        ModuleId.MAINTENANCE -> listOf(
            HubCard("repairLog", R.string.hub_maintenance_title, R.string.hub_maintenance_desc),
        )
        ModuleId.PLANIFICATION -> listOf(
            HubCard("planningList", R.string.hub_planning_title, R.string.hub_planning_desc),
        )
        else -> emptyList()
    }

    /**
     * Resolves a hub card to its data kind, or null for an unmatched module or id. For example,
     * (SALES, "salesInvoice") gives SALES_INVOICES, while (SALES, "stock") gives null because
     * "stock" is only handled under PRODUCTS.
     */
    fun dataKind(moduleId: ModuleId, subViewId: String): ModuleDataKind? = when (moduleId) {
        ModuleId.CLIENTS -> when (subViewId) {
            "list" -> ModuleDataKind.CLIENTS
            "situation" -> ModuleDataKind.CLIENTS_DEBTS
            else -> null
        }
        ModuleId.SUPPLIERS -> when (subViewId) {
            "list" -> ModuleDataKind.SUPPLIERS
            "situation" -> ModuleDataKind.SUPPLIERS_DEBTS
            else -> null
        }
        ModuleId.PRODUCTS -> when (subViewId) {
            "stock" -> ModuleDataKind.PRODUCTS
            else -> null
        }
        ModuleId.SERVICES -> when (subViewId) {
            "services" -> ModuleDataKind.SERVICES
            else -> null
        }
        // For these ids, dataKind followed by salesHubSubViewId returns the same id, so the two
        // tables must be edited together.
        ModuleId.SALES -> when (subViewId) {
            "salesListing" -> ModuleDataKind.SALES
            "salesInvoice" -> ModuleDataKind.SALES_INVOICES
            "deliveryNote" -> ModuleDataKind.DELIVERY_NOTES
            "proforma" -> ModuleDataKind.PROFORMAS
            else -> null
        }
        ModuleId.PURCHASES -> when (subViewId) {
            "purchaseReceipt" -> ModuleDataKind.PURCHASES
            "expense" -> ModuleDataKind.EXPENSES
            "returnNote" -> ModuleDataKind.PURCHASE_RETURNS
            else -> null
        }
        ModuleId.MAINTENANCE -> when (subViewId) {
            "repairLog" -> ModuleDataKind.MAINTENANCE
            else -> null
        }
        ModuleId.PLANIFICATION -> when (subViewId) {
            "planningList" -> ModuleDataKind.PLANNINGS
            else -> null
        }
        else -> null
    }
}

/**
 * Reverses the SALES branch of dataKind and returns null for every non-sales kind; the two flags
 * below rely on that null as their sales test.
 */
fun ModuleDataKind.salesHubSubViewId(): String? = when (this) {
    ModuleDataKind.SALES -> "salesListing"
    ModuleDataKind.SALES_INVOICES -> "salesInvoice"
    ModuleDataKind.DELIVERY_NOTES -> "deliveryNote"
    ModuleDataKind.PROFORMAS -> "proforma"
    else -> null
}

/**
 * Is true for PRODUCTS and the four sales kinds. For example, SERVICES gives false: it is not
 * PRODUCTS, and salesHubSubViewId returns null for it.
 */
fun ModuleDataKind.supportsBarcodeScan(): Boolean =
    this == ModuleDataKind.PRODUCTS || salesHubSubViewId() != null

/**
 * Is true only for SALES, SALES_INVOICES, DELIVERY_NOTES and PROFORMAS.
 */
fun ModuleDataKind.supportsSalesPdfDownload(): Boolean = salesHubSubViewId() != null
