/*
 * Click handler, usable as a plain no-argument function, that resets the sales preview state and
 * launches loadSalesDocumentPreview for one item in the given scope.
 */
package com.welmenix.manager26.ui.modules

import androidx.compose.runtime.MutableState
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.repository.ShopRepository
import com.welmenix.manager26.data.sales.SalesDocumentPreviewData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SalesDocumentPreviewAction(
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
        // Both result slots are cleared first, so a preview or error from an earlier item is not
        // shown while the new request runs.
        salesPreview.value = null
        salesPreviewError.value = null
        // Loading is set synchronously, before the coroutine starts, so the UI shows it at once.
        salesPreviewLoading.value = true
        scope.launch {
            loadSalesDocumentPreview(repository, designation, kind, item, salesPreview, salesPreviewError, salesPreviewLoading)
        }
    }
}
