/*
 * Fetches one item's service details from ShopRepository using the designation and the item's id,
 * then writes the outcome into Compose state.
 */
package com.welmenix.manager26.ui.modules

import androidx.compose.runtime.MutableState
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.api.ServiceDetailsData
import com.welmenix.manager26.data.repository.ServiceDetailsResult
import com.welmenix.manager26.data.repository.ShopRepository

suspend fun loadServiceDetails(
    repository: ShopRepository,
    designation: String,
    item: ModuleListItem,
    serviceDetailsState: MutableState<ServiceDetailsData?>,
    detailsErrorState: MutableState<String?>,
    detailsLoadingState: MutableState<Boolean>
) {
    val detailsResult = repository.fetchServiceDetails(designation, item.id)
    // On success only the service details are written and on error only the message, so the other
    // holder keeps the value set before the fetch.
    when (detailsResult) {
        is ServiceDetailsResult.Success -> setServiceDetails(serviceDetailsState, detailsResult.data)
        is ServiceDetailsResult.Error -> setDetailsError(detailsErrorState, detailsResult.message)
    }
    // This runs after either branch, so the loading flag is lowered for both success and error
    // results.
    setDetailsLoading(detailsLoadingState, false)
}
