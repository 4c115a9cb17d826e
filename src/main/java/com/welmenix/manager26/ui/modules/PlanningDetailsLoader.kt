/*
 * Fetches one item's planning details from ShopRepository, keyed by the designation and the item's
 * id, and writes the outcome into Compose state.
 */
package com.welmenix.manager26.ui.modules

import androidx.compose.runtime.MutableState
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.api.PlanningDetailsData
import com.welmenix.manager26.data.repository.PlanningDetailsResult
import com.welmenix.manager26.data.repository.ShopRepository

suspend fun loadPlanningDetails(
    repository: ShopRepository,
    designation: String,
    item: ModuleListItem,
    planningDetailsState: MutableState<PlanningDetailsData?>,
    detailsErrorState: MutableState<String?>,
    detailsLoadingState: MutableState<Boolean>
) {
    val detailsResult = repository.fetchPlanningDetails(designation, item.id)
    // On success only the details holder is written and on error only the error message, so the
    // other holder keeps whatever the caller set before the fetch.
    when (detailsResult) {
        is PlanningDetailsResult.Success -> setPlanningDetails(planningDetailsState, detailsResult.data)
        is PlanningDetailsResult.Error -> setDetailsError(detailsErrorState, detailsResult.message)
    }
    // This runs after either branch, so a loading flag raised before the call is lowered whether
    // the fetch succeeded or returned an error.
    setDetailsLoading(detailsLoadingState, false)
}
