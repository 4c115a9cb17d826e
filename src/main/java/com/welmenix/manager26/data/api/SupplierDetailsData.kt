/*
 * Groups the sections of a supplier's details response, each under a snake_case JSON key and null
 * if absent.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class SupplierDetailsData(
    @SerializedName("finance_summary") val financeSummary: SupplierFinanceSummary? = null,
    @SerializedName("base_info") val baseInfo: SupplierBaseInfo? = null,
    @SerializedName("contact_info") val contactInfo: SupplierContactInfo? = null,
    @SerializedName("payment_history") val paymentHistory: List<ClientPaymentHistoryItem>? = null
)
