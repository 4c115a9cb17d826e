/*
 * Holds the job side of a repair: fault, status, technician, spare part and commission. Dates stay
 * raw strings, and commission comes as text plus a separate numeric amount.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class RepairJobInfo(
    val fault: String? = null,
    val description: String? = null,
    val status: String? = null,
    @SerializedName("dateReceived") val dateReceived: String? = null,
    @SerializedName("estimatedCost") val estimatedCost: Double? = null,
    val technician: String? = null,
    @SerializedName("sparePart") val sparePart: String? = null,
    @SerializedName("sparePartQuantity") val sparePartQuantity: Int? = null,
    val commission: String? = null,
    @SerializedName("commissionAmount") val commissionAmount: Double? = null
)
