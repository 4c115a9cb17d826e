/*
 * Handles a click on a product entry in a module list and can be passed anywhere a () -> Unit
 * callback is expected. On invoke it marks the item as selected, resets the client, supplier,
 * product and service details and the error through the set helpers, and raises the loading flag.
 * It then starts loadProductDetails in the given scope with the same repository, designation and
 * item.
 */
package com.welmenix.manager26.ui.modules

import androidx.compose.runtime.MutableState
import com.welmenix.manager26.data.api.ClientDetailsData
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.api.ProductDetailsData
import com.welmenix.manager26.data.api.ServiceDetailsData
import com.welmenix.manager26.data.api.SupplierDetailsData
import com.welmenix.manager26.data.repository.ShopRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ProductItemClick(
    private val item: ModuleListItem,
    private val scope: CoroutineScope,
    private val selectedItemState: MutableState<ModuleListItem?>,
    private val clientDetailsState: MutableState<ClientDetailsData?>,
    private val supplierDetailsState: MutableState<SupplierDetailsData?>,
    private val productDetailsState: MutableState<ProductDetailsData?>,
    private val serviceDetailsState: MutableState<ServiceDetailsData?>,
    private val detailsErrorState: MutableState<String?>,
    private val detailsLoadingState: MutableState<Boolean>,
    private val repository: ShopRepository,
    private val designation: String
) : () -> Unit {
    override fun invoke() {
        // These writes run synchronously before the coroutine starts, so the UI sees the new
        // selection with no stale details or error and loading already true.
        setSelectedItem(selectedItemState, item)
        setClientDetails(clientDetailsState, null)
        setSupplierDetails(supplierDetailsState, null)
        setProductDetails(productDetailsState, null)
        setServiceDetails(serviceDetailsState, null)
        setDetailsError(detailsErrorState, null)
        setDetailsLoading(detailsLoadingState, true)
        // Each click launches its own coroutine and none is cancelled, so if two fetches overlap,
        // whichever finishes last sets the shown state.
        scope.launch {
            loadProductDetails(
                repository = repository,
                designation = designation,
                item = item,
                productDetailsState = productDetailsState,
                detailsErrorState = detailsErrorState,
                detailsLoadingState = detailsLoadingState
            )
        }
    }
}
