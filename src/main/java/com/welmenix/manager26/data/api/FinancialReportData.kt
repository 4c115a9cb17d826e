/*
 * Holds one financial report as Gson reads it from JSON, each figure taken from the key in its
 * SerializedName annotation.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor and any key missing
 * from the JSON leaves that figure at 0.0.
 */
data class FinancialReportData(
    @SerializedName("capitalInjected") val capitalInjected: Double = 0.0,
    @SerializedName("totalSales") val totalSales: Double = 0.0,
    @SerializedName("stockPurchaseValueHt") val stockPurchaseValueHt: Double = 0.0,
    @SerializedName("totalCompanyCapital") val totalCompanyCapital: Double = 0.0,
    @SerializedName("totalPurchases") val totalPurchases: Double = 0.0,
    @SerializedName("operationalExpenses") val operationalExpenses: Double = 0.0,
    @SerializedName("workerPayments") val workerPayments: Double = 0.0,
    @SerializedName("totalTvaSales") val totalTvaSales: Double = 0.0,
    @SerializedName("totalStampSales") val totalStampSales: Double = 0.0,
    @SerializedName("totalTaxes") val totalTaxes: Double = 0.0,
    @SerializedName("zakatPaid") val zakatPaid: Double = 0.0,
    @SerializedName("totalAllExpenses") val totalAllExpenses: Double = 0.0,
    @SerializedName("netRevenue") val netRevenue: Double = 0.0
)
