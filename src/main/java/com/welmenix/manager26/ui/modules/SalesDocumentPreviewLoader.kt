/*
 * Fetches the sales document preview by designation, kind and item id, then publishes it. Data
 * goes into salesPreview on success and the message into salesPreviewError on failure, and loading
 * is switched off afterwards.
 */
package com.welmenix.manager26.ui.modules

import androidx.compose.runtime.MutableState
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.repository.SalesDocumentPreviewResult
import com.welmenix.manager26.data.repository.ShopRepository
import com.welmenix.manager26.data.sales.SalesDocumentPreviewData

internal suspend fun loadSalesDocumentPreview(
    repository: ShopRepository,
    designation: String,
    kind: ModuleDataKind,
    item: ModuleListItem,
    salesPreview: MutableState<SalesDocumentPreviewData?>,
    salesPreviewError: MutableState<String?>,
    salesPreviewLoading: MutableState<Boolean>
) {
    when (val result = repository.fetchSalesDocumentPreview(designation, kind, item.id)) {
        is SalesDocumentPreviewResult.Success -> {
            salesPreview.value = result.data
        }
        is SalesDocumentPreviewResult.Error -> {
            salesPreviewError.value = result.message
        }
    }
    // Ends the loading state that SalesDocumentPreviewAction raised before launching, on success
    // and failure alike.
    salesPreviewLoading.value = false
}
