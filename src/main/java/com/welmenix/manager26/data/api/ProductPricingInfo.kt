/*
 * Holds product prices and the tax rate, which Gson parses from JSON as nullable doubles, so an
 * absent price stays null rather than becoming zero.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class ProductPricingInfo(
    @SerializedName("purchasePrice")
    val purchasePrice: Double? = null,
    @SerializedName("retailPrice")
    val retailPrice: Double? = null,
    @SerializedName("wholesalePrice")
    val wholesalePrice: Double? = null,
    @SerializedName("semiWholesalePrice")
    val semiWholesalePrice: Double? = null,
    @SerializedName("taxPercent")
    val taxPercent: Double? = null
)
