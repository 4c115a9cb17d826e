/*
 * Report reply where ok flags success and message and report may be absent.
 */
package com.welmenix.manager26.data.api

data class FinancialReportResponse(
    val ok: Boolean,
    val message: String? = null,
    val report: FinancialReportData? = null
)
