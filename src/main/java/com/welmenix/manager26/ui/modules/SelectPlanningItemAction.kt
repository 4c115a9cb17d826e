/*
 * Click handler that selects a planning item and loads its planning details. On invoke it marks
 * the item selected, clears every details slot and the error, and raises loading. It then launches
 * a coroutine that fetches by designation and item id, writes either the data or the error
 * message, and turns loading off. The client, supplier, product, service and repair slots are
 * reset even though only planning data is fetched, so details from a previously selected item of
 * another type do not stay beside the new one.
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
import com.welmenix.manager26.data.repository.PlanningDetailsResult
import com.welmenix.manager26.data.repository.ShopRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SelectPlanningItemAction(
    private val item: ModuleListItem,
    private val scope: CoroutineScope,
    private val selectedItem: MutableState<ModuleListItem?>,
    private val clientDetails: MutableState<ClientDetailsData?>,
    private val supplierDetails: MutableState<SupplierDetailsData?>,
    private val productDetails: MutableState<ProductDetailsData?>,
    private val serviceDetails: MutableState<ServiceDetailsData?>,
    private val repairDetails: MutableState<RepairDetailsData?>,
    private val planningDetails: MutableState<PlanningDetailsData?>,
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
        serviceDetails.value = null
        repairDetails.value = null
        planningDetails.value = null
        detailsError.value = null
        // Set before the launch so the spinner appears immediately rather than after the coroutine
        // is scheduled.
        detailsLoading.value = true
        scope.launch {
            // Exactly one of planningDetails or detailsError receives a value; every other slot
            // stays null from the reset above.
            when (val result = repository.fetchPlanningDetails(designation, item.id)) {
                is PlanningDetailsResult.Success -> {
                    planningDetails.value = result.data
                }
                is PlanningDetailsResult.Error -> {
                    detailsError.value = result.message
                }
            }
            // Runs after either branch; if the fetch throws, loading stays true.
            detailsLoading.value = false
        }
    }
}
