/*
 * Holds the extras read from a sales row's JSON note: item lines, discounts, loyalty and credit
 * flags.
 */
package com.welmenix.manager26.data.sales

internal data class SaleNoteMeta(
    val items: List<ProductLine> = emptyList(),
    val manualDiscount: Double = 0.0,
    val discountType: String = "percent",
    val loyaltyDiscount: Double = 0.0,
    val loyaltyRedeemed: Boolean = false,
    val isCreditSale: Boolean = false,
)
