/*
 * Request body asking for a financial report, keyed db_designation in JSON.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class FinancialReportRequest(
    @SerializedName("db_designation") val dbDesignation: String
)
