/*
 * Handles a click on a repair entry in a module list and can be used as a plain () -> Unit
 * callback. On invoke it selects the item and passes null to the setters for six detail holders:
 * client, supplier, product, service, repair and planning. It also resets the error and raises the
 * loading flag, then launches loadRepairDetails. That loader fills only the repair holder, so
 * every other details panel stays empty after a repair is selected.
 */
package com.welmenix.manager26.ui.modules

import androidx.compose.runtime.MutableState
import com.welmenix.manager26.data.api.ClientDetailsData
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.api.PlanningDetailsData
import com.welmenix.manager26.data.api.ProductDetailsData
import com.welmenix.manager26.data.api.RepairDetailsData
import com.welmenix.manager26.data.api.ServiceDetailsData
import com.welmenix.manager26.data.api.SupplierDetailsData
import com.welmenix.manager26.data.repository.ShopRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RepairItemClick(
    private val item: ModuleListItem,
    private val scope: CoroutineScope,
    private val selectedItemState: MutableState<ModuleListItem?>,
    private val clientDetailsState: MutableState<ClientDetailsData?>,
    private val supplierDetailsState: MutableState<SupplierDetailsData?>,
    private val productDetailsState: MutableState<ProductDetailsData?>,
    private val serviceDetailsState: MutableState<ServiceDetailsData?>,
    private val repairDetailsState: MutableState<RepairDetailsData?>,
    private val planningDetailsState: MutableState<PlanningDetailsData?>,
    private val detailsErrorState: MutableState<String?>,
    private val detailsLoadingState: MutableState<Boolean>,
    private val repository: ShopRepository,
    private val designation: String
) : () -> Unit {
    override fun invoke() {
        // These resets happen before the launch so nothing from a previously selected item shows
        // while the repair fetch is pending.
        setSelectedItem(selectedItemState, item)
        setClientDetails(clientDetailsState, null)
        setSupplierDetails(supplierDetailsState, null)
        setProductDetails(productDetailsState, null)
        setServiceDetails(serviceDetailsState, null)
        setRepairDetails(repairDetailsState, null)
        setPlanningDetails(planningDetailsState, null)
        setDetailsError(detailsErrorState, null)
        setDetailsLoading(detailsLoadingState, true)
        // Each call starts a separate coroutine without cancelling earlier ones, so with
        // overlapping clicks the last fetch to finish decides the shown details.
        scope.launch {
            loadRepairDetails(
                repository = repository,
                designation = designation,
                item = item,
                repairDetailsState = repairDetailsState,
                detailsErrorState = detailsErrorState,
                detailsLoadingState = detailsLoadingState
            )
        }
    }
}
