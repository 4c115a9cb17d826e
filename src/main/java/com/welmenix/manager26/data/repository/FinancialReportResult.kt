/*
 * Financial report outcome: unlike the dashboard result, Error here carries no cached data, and
 * fromCache defaults to false.
 */
package com.welmenix.manager26.data.repository

import com.welmenix.manager26.data.api.FinancialReportData

sealed class FinancialReportResult {
    data class Success(
        val data: FinancialReportData,
        val fromCache: Boolean = false,
    ) : FinancialReportResult()

    data class Error(
        val message: String,
    ) : FinancialReportResult()
}
