/*
 * Outcome type with two cases: Success wraps SalesDocumentPreviewData from the sales package,
 * Error wraps a message string; callers branch on these with when.
 */
package com.welmenix.manager26.data.repository

import com.welmenix.manager26.data.sales.SalesDocumentPreviewData

sealed class SalesDocumentPreviewResult {
    data class Success(val data: SalesDocumentPreviewData) : SalesDocumentPreviewResult()
    data class Error(val message: String) : SalesDocumentPreviewResult()
}
