/*
 * Groups a product's base, pricing and stock sections, which Gson reads from snake_case keys into
 * camelCase properties.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class ProductDetailsData(
    @SerializedName("base_info")
    val baseInfo: ProductBaseInfo? = null,
    @SerializedName("pricing_info")
    val pricingInfo: ProductPricingInfo? = null,
    @SerializedName("stock_info")
    val stockInfo: ProductStockInfo? = null
)
