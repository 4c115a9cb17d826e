/*
 * Holds a planning's payment figures, such as revenue, amount, percentage and tax rate, plus a
 * calculation method and a product summary text.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class PlanningPaymentInfo(
    val revenue: Double? = null,
    @SerializedName("paymentAmount") val paymentAmount: Double? = null,
    @SerializedName("paymentPercentage") val paymentPercentage: Double? = null,
    @SerializedName("calculationMethod") val calculationMethod: String? = null,
    @SerializedName("taxRate") val taxRate: Double? = null,
    @SerializedName("productsSummary") val productsSummary: String? = null
)
