/*
 * Fetches a purchase document preview for one list item through the repository, then writes the
 * data on success or the message on error, and always ends loading. Only one result slot is
 * written per call, so any stale value in the other slot remains unless cleared beforehand.
 */
package com.welmenix.manager26.ui.modules

import androidx.compose.runtime.MutableState
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.repository.SalesDocumentPreviewResult
import com.welmenix.manager26.data.repository.ShopRepository
import com.welmenix.manager26.data.sales.SalesDocumentPreviewData

internal suspend fun loadPurchaseDocumentPreview(
    repository: ShopRepository,
    designation: String,
    kind: ModuleDataKind,
    item: ModuleListItem,
    salesPreview: MutableState<SalesDocumentPreviewData?>,
    salesPreviewError: MutableState<String?>,
    salesPreviewLoading: MutableState<Boolean>
) {
    when (val result = repository.fetchPurchaseDocumentPreview(designation, kind, item.id)) {
        is SalesDocumentPreviewResult.Success -> {
            salesPreview.value = result.data
        }
        is SalesDocumentPreviewResult.Error -> {
            salesPreviewError.value = result.message
        }
    }
    // Runs after either branch, so loading stops on both outcomes; an exception thrown by the
    // fetch skips it and leaves loading on.
    salesPreviewLoading.value = false
}
