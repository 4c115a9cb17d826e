/*
 * Carries dashboard figures as a Gson-mapped data class, each property bound to the JSON key of
 * the same name.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

/**
 * Customer and supplier counts are Int and the other totals Double; every parameter defaults to
 * zero, so a Kotlin call may leave out any of them.
 */
data class DashboardStats(
    @SerializedName("totalCustomers") val totalCustomers: Int = 0,
    @SerializedName("totalSuppliers") val totalSuppliers: Int = 0,
    @SerializedName("totalDebts") val totalDebts: Double = 0.0,
    @SerializedName("totalSuppliersDebts") val totalSuppliersDebts: Double = 0.0,
    @SerializedName("todayPurchases") val todayPurchases: Double = 0.0,
    @SerializedName("todaySales") val todaySales: Double = 0.0,
    @SerializedName("totalExpenses") val totalExpenses: Double = 0.0,
    @SerializedName("zakatEstimate") val zakatEstimate: Double = 0.0
)
