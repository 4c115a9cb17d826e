/*
 * Fetches one item's repair details from ShopRepository using the designation and the item's id,
 * then writes the outcome into Compose state.
 */
package com.welmenix.manager26.ui.modules

import androidx.compose.runtime.MutableState
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.api.RepairDetailsData
import com.welmenix.manager26.data.repository.RepairDetailsResult
import com.welmenix.manager26.data.repository.ShopRepository

suspend fun loadRepairDetails(
    repository: ShopRepository,
    designation: String,
    item: ModuleListItem,
    repairDetailsState: MutableState<RepairDetailsData?>,
    detailsErrorState: MutableState<String?>,
    detailsLoadingState: MutableState<Boolean>
) {
    val detailsResult = repository.fetchRepairDetails(designation, item.id)
    // On success only the repair details are written and on error only the message, so the other
    // holder keeps the value the click handler reset it to.
    when (detailsResult) {
        is RepairDetailsResult.Success -> setRepairDetails(repairDetailsState, detailsResult.data)
        is RepairDetailsResult.Error -> setDetailsError(detailsErrorState, detailsResult.message)
    }
    // This runs after either branch, so the loading flag raised by the click is lowered on both
    // success and error results.
    setDetailsLoading(detailsLoadingState, false)
}
