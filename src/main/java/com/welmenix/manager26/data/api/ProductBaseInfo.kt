/*
 * Holds a product's identity and descriptive attributes as Gson maps them from JSON; any text key
 * that is absent stays null.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

/**
 * A missing id reads as 0, the same as an explicit zero.
 */
data class ProductBaseInfo(
    val id: Int = 0,
    val name: String? = null,
    val barcode: String? = null,
    val ean: String? = null,
    @SerializedName("categoryName")
    val categoryName: String? = null,
    @SerializedName("brandName")
    val brandName: String? = null,
    @SerializedName("supplierName")
    val supplierName: String? = null,
    val shelf: String? = null,
    val color: String? = null,
    val size: String? = null
)
