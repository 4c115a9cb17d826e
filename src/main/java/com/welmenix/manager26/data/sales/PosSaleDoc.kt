/*
 * Immutable point-of-sale sale record with no defaults, so every field, including the discount,
 * loyalty and ticket-note flags, must be supplied when it is built.
 */
package com.welmenix.manager26.data.sales

data class PosSaleDoc(
    val invoiceNumber: String,
    val clientName: String,
    val date: String,
    val totalAmount: Double,
    val amountReceived: Double,
    val status: String,
    val paymentMethod: String,
    val products: List<ProductLine>,
    val manualDiscount: Double,
    val discountType: String,
    val loyaltyDiscount: Double,
    val loyaltyRedeemed: Boolean,
    val isCreditSale: Boolean,
    val ticketNote: String,
    val ticketNoteEnabled: Boolean,
    val currency: String
)
