/*
 * Holds the reports screen state; a new instance starts as loading, with no report or error.
 */
package com.welmenix.manager26.ui.reports

import com.welmenix.manager26.data.api.FinancialReportData

data class ReportsUiState(
    val report: FinancialReportData? = null,
    val isLoading: Boolean = true,
    val isOffline: Boolean = false,
    val errorKey: String? = null,
)
