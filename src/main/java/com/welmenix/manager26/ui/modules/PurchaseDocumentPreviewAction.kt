/*
 * Click handler that first clears the shared preview and its error and marks loading as true. It
 * then starts loadPurchaseDocumentPreview in the given coroutine scope and passes it those same
 * three state holders. The reset runs synchronously on the click, before the coroutine starts.
 */
package com.welmenix.manager26.ui.modules

import androidx.compose.runtime.MutableState
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.repository.ShopRepository
import com.welmenix.manager26.data.sales.SalesDocumentPreviewData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Because this class implements () -> Unit, an instance can be passed directly as a row's onClick.
 */
internal class PurchaseDocumentPreviewAction(
    private val scope: CoroutineScope,
    private val salesPreview: MutableState<SalesDocumentPreviewData?>,
    private val salesPreviewError: MutableState<String?>,
    private val salesPreviewLoading: MutableState<Boolean>,
    private val repository: ShopRepository,
    private val designation: String,
    private val kind: ModuleDataKind,
    private val item: ModuleListItem
) : () -> Unit {
    override fun invoke() {
        // Clearing the old values first means a preview or error left from an earlier document is
        // not shown while the new one loads.
        salesPreview.value = null
        salesPreviewError.value = null
        salesPreviewLoading.value = true
        // launch returns at once, so invoke does not wait for the load to finish.
        scope.launch {
            loadPurchaseDocumentPreview(
                repository = repository,
                designation = designation,
                kind = kind,
                item = item,
                salesPreview = salesPreview,
                salesPreviewError = salesPreviewError,
                salesPreviewLoading = salesPreviewLoading
            )
        }
    }
}
