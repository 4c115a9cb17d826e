/*
 * Handles a click on a service entry in a module list and works as a () -> Unit callback. On
 * invoke it selects the item and passes null to the setters for the client, supplier, product,
 * service and repair holders. It also resets the error and raises the loading flag, then launches
 * loadServiceDetails. That loader writes only the service holder or the error, and it lowers the
 * loading flag when it finishes.
 */
package com.welmenix.manager26.ui.modules

import androidx.compose.runtime.MutableState
import com.welmenix.manager26.data.api.ClientDetailsData
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.api.ProductDetailsData
import com.welmenix.manager26.data.api.RepairDetailsData
import com.welmenix.manager26.data.api.ServiceDetailsData
import com.welmenix.manager26.data.api.SupplierDetailsData
import com.welmenix.manager26.data.repository.ShopRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ServiceItemClick(
    private val item: ModuleListItem,
    private val scope: CoroutineScope,
    private val selectedItemState: MutableState<ModuleListItem?>,
    private val clientDetailsState: MutableState<ClientDetailsData?>,
    private val supplierDetailsState: MutableState<SupplierDetailsData?>,
    private val productDetailsState: MutableState<ProductDetailsData?>,
    private val serviceDetailsState: MutableState<ServiceDetailsData?>,
    private val repairDetailsState: MutableState<RepairDetailsData?>,
    private val detailsErrorState: MutableState<String?>,
    private val detailsLoadingState: MutableState<Boolean>,
    private val repository: ShopRepository,
    private val designation: String
) : () -> Unit {
    override fun invoke() {
        // The resets run synchronously, so the UI drops the previous item's details before the
        // service fetch starts.
        setSelectedItem(selectedItemState, item)
        setClientDetails(clientDetailsState, null)
        setSupplierDetails(supplierDetailsState, null)
        setProductDetails(productDetailsState, null)
        setServiceDetails(serviceDetailsState, null)
        setRepairDetails(repairDetailsState, null)
        setDetailsError(detailsErrorState, null)
        setDetailsLoading(detailsLoadingState, true)
        // Every click launches an independent coroutine in scope, so when fetches overlap, the one
        // that finishes last determines the final state.
        scope.launch {
            loadServiceDetails(
                repository = repository,
                designation = designation,
                item = item,
                serviceDetailsState = serviceDetailsState,
                detailsErrorState = detailsErrorState,
                detailsLoadingState = detailsLoadingState
            )
        }
    }
}
