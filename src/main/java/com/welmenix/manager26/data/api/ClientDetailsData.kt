/*
 * Groups the finance, base, contact and payment-history sections of a client's details, mapping
 * snake_case JSON keys; any section may be null.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class ClientDetailsData(
    @SerializedName("finance_summary") val financeSummary: ClientFinanceSummary? = null,
    @SerializedName("base_info") val baseInfo: ClientBaseInfo? = null,
    @SerializedName("contact_info") val contactInfo: ClientContactInfo? = null,
    @SerializedName("payment_history") val paymentHistory: List<ClientPaymentHistoryItem>? = null
)
