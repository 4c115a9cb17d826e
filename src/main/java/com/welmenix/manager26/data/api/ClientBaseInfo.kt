package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

/**
 * Client métier minimal.
 */
data class ClientBaseInfo(
    val id: Int = 0,
    val code: String? = null,
    val name: String? = null,
    @SerializedName("firstName") val firstName: String? = null,
    @SerializedName("lastName") val lastName: String? = null,
    val activity: String? = null,
    val representative: String? = null,
    val status: String? = null,
    val city: String? = null,
    val nif: String? = null,
    val nis: String? = null,
    val ai: String? = null,
    val balance: Double? = null,
    @SerializedName("balanceType") val balanceType: String? = null,
    @SerializedName("totalPaid") val totalPaid: Double? = null,
    @SerializedName("totalDue") val totalDue: Double? = null,
)
