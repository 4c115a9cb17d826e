package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

/**
 * Gson skips the constructor here, so an absent ok reads false and other absent fields null.
 */
data class DashboardResponse(
    val ok: Boolean,
    val message: String?,
    val designation: String?,
    @SerializedName("activation_key")
    val activationKey: String?,
    @SerializedName("last_sync")
    val lastSync: String?,
    val stats: DashboardStats?,
    // Points listing the sales rate
    @SerializedName("salesRate") val salesRate: List<SalesRatePoint>? = null,
    // Points listing the sales per product
    @SerializedName("productSales") val productSales: List<ProductSalesPoint>? = null
)
