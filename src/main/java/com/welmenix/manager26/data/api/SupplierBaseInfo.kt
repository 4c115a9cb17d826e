/*
 * Holds one supplier's identity, status and balance fields; each defaults, id to 0, the rest to
 * null.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class SupplierBaseInfo(
    val id: Int = 0,
    val code: String? = null,
    val name: String? = null,
    val activity: String? = null,
    val status: String? = null,
    val nif: String? = null,
    val nis: String? = null,
    val rc: String? = null,
    val ai: String? = null,
    val balance: Double? = null,
    @SerializedName("balanceType") val balanceType: String? = null,
    @SerializedName("totalPaid") val totalPaid: Double? = null,
    @SerializedName("totalDue") val totalDue: Double? = null
)
