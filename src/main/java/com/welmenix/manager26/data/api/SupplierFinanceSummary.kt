/*
 * Holds nullable paid, due and total amounts that Gson reads from totalPaid, totalDue and
 * montantTotal.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class SupplierFinanceSummary(
    @SerializedName("totalPaid")
    val totalPaid: Double? = null,
    @SerializedName("totalDue")
    val totalDue: Double? = null,
    @SerializedName("montantTotal")
    val montantTotal: Double? = null
)
