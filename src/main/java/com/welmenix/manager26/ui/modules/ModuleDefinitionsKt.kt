@file:JvmName("ModuleDefinitionsKt")

package com.welmenix.manager26.ui.modules

/**
 * Reverses dataKind for SALES only. The returned strings must stay equal to the sales hub card
 * ids.
 */
fun ModuleDataKind.salesHubSubViewId(): String? = when (this) {
    ModuleDataKind.SALES -> "salesListing"
    ModuleDataKind.SALES_INVOICES -> "salesInvoice"
    ModuleDataKind.DELIVERY_NOTES -> "deliveryNote"
    ModuleDataKind.PROFORMAS -> "proforma"
    else -> null
}

/**
 * True for PRODUCTS and the four sales kinds.
 */
fun ModuleDataKind.supportsBarcodeScan(): Boolean =
    this == ModuleDataKind.PRODUCTS || salesHubSubViewId() != null

fun ModuleDataKind.supportsSalesPdfDownload(): Boolean = salesHubSubViewId() != null
