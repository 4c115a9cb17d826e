/*
 * Carries a client's paid, due and overall totals as nullable doubles, so missing figures stay
 * null.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class ClientFinanceSummary(
    @SerializedName("totalPaid") val totalPaid: Double? = null,
    @SerializedName("totalDue") val totalDue: Double? = null,
    @SerializedName("montantTotal") val montantTotal: Double? = null
)
