/*
 * Immutable line item: dimensions and quantity default to one, price and total to zero, and total
 * is stored rather than computed.
 */
package com.welmenix.manager26.data.sales

data class ProductLine(
    val designation: String,
    val description: String = "",
    val unitPrice: Double = 0.0,
    val quantity: Double = 1.0,
    val total: Double = 0.0,
    val length: Double = 1.0,
    val width: Double = 1.0,
    val productType: String = "unit"
)
