package com.welmenix.manager26.ui.modules

import androidx.compose.runtime.MutableState
import com.welmenix.manager26.data.api.ClientDetailsData
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.api.ProductDetailsData
import com.welmenix.manager26.data.api.SupplierDetailsData
import com.welmenix.manager26.data.repository.ShopRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click handler that selects item. For the two supplier lists, it also loads supplier details for
 * the item.
 */
internal class SupplierDetailsAction(
    private val item: ModuleListItem,
    private val kind: ModuleDataKind,
    private val scope: CoroutineScope,
    private val selectedItem: MutableState<ModuleListItem?>,
    private val clientDetails: MutableState<ClientDetailsData?>,
    private val supplierDetails: MutableState<SupplierDetailsData?>,
    private val productDetails: MutableState<ProductDetailsData?>,
    private val detailsError: MutableState<String?>,
    private val detailsLoading: MutableState<Boolean>,
    private val repository: ShopRepository,
    private val designation: String
) : () -> Unit {
    override fun invoke() {
        selectedItem.value = item
        clientDetails.value = null
        supplierDetails.value = null
        productDetails.value = null
        detailsError.value = null
        // For any other list nothing is fetched. The cleared slots stay null, and loading is
        // switched off so no spinner is left on from an earlier selection.
        if (kind != ModuleDataKind.SUPPLIERS && kind != ModuleDataKind.SUPPLIERS_DEBTS) {
            detailsLoading.value = false
            return
        }
        detailsLoading.value = true
        scope.launch { loadSupplierDetails(repository, designation, item, supplierDetails, detailsError, detailsLoading) }
    }
}
