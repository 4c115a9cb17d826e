package com.welmenix.manager26.ui.modules

import androidx.compose.runtime.MutableState
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.api.ProductDetailsData
import com.welmenix.manager26.data.repository.ProductDetailsResult
import com.welmenix.manager26.data.repository.ShopRepository

/**
 * Fetches details for item.id under designation. On success only the product state is written; on
 * error only the error message is written.
 */
suspend fun loadProductDetails(
    repository: ShopRepository,
    designation: String,
    item: ModuleListItem,
    productDetailsState: MutableState<ProductDetailsData?>,
    detailsErrorState: MutableState<String?>,
    detailsLoadingState: MutableState<Boolean>
) {
    when (val detailsResult = repository.fetchProductDetails(designation, item.id)) {
        is ProductDetailsResult.Success -> setProductDetails(productDetailsState, detailsResult.data)
        is ProductDetailsResult.Error -> setDetailsError(detailsErrorState, detailsResult.message)
    }
    setDetailsLoading(detailsLoadingState, false)
}
