/*
 * Holds the header fields, totals and product lines of one purchase invoice or return, with
 * defaults for the optional values.
 */
package com.welmenix.manager26.data.purchases

import com.welmenix.manager26.data.sales.ProductLine

data class PurchaseInvoiceDoc(
    val referenceNumber: String,
    val supplierName: String,
    val date: String,
    val paymentMethod: String = "",
    val taxRate: Double = 19.0,
    val stampDuty: Double = 0.0,
    val totalHt: Double = 0.0,
    val tvaAmount: Double = 0.0,
    val totalTtc: Double = 0.0,
    val note: String = "",
    val products: List<ProductLine> = emptyList()
)
