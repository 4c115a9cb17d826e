/*
 * Holds one product's stock figures and batch details from a server response; each field is
 * nullable and defaults to null when absent.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class ProductStockInfo(
    val stock: Double? = null,
    val sukh: Double? = null,
    @SerializedName("alertQuantity") val alertQuantity: Double? = null,
    @SerializedName("expiryDate") val expiryDate: String? = null,
    @SerializedName("batchNumber") val batchNumber: String? = null,
    @SerializedName("productionDate") val productionDate: String? = null
)
