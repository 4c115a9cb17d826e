/*
 * Immutable invoice record: tax and totals are stored as given and are never computed here.
 */
package com.welmenix.manager26.data.sales

/**
 * Only the number, client and date are required; every other field has a default.
 */
data class InvoiceDoc(
    val invoiceNumber: String,
    val clientName: String,
    val date: String,
    val validUntil: String = "",
    val paymentMethod: String = "",
    val taxRate: Double = 19.0,
    val stampDuty: Double = 0.0,
    val totalHt: Double = 0.0,
    val tvaAmount: Double = 0.0,
    val totalTtc: Double = 0.0,
    val note: String = "",
    val products: List<ProductLine> = emptyList()
)
