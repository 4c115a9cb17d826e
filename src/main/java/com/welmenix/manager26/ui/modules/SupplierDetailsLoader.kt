/*
 * Fetches supplier details for the item's id and stores either the data in supplierDetails or the
 * message in detailsError, then turns detailsLoading off. SupplierDetailsAction launches it only
 * for the SUPPLIERS and SUPPLIERS_DEBTS lists, after clearing those slots.
 */
package com.welmenix.manager26.ui.modules

import androidx.compose.runtime.MutableState
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.api.SupplierDetailsData
import com.welmenix.manager26.data.repository.ShopRepository
import com.welmenix.manager26.data.repository.SupplierDetailsResult

internal suspend fun loadSupplierDetails(
    repository: ShopRepository,
    designation: String,
    item: ModuleListItem,
    supplierDetails: MutableState<SupplierDetailsData?>,
    detailsError: MutableState<String?>,
    detailsLoading: MutableState<Boolean>
) {
    when (val detailsResult = repository.fetchSupplierDetails(designation, item.id)) {
        is SupplierDetailsResult.Success -> {
            supplierDetails.value = detailsResult.data
        }
        is SupplierDetailsResult.Error -> {
            detailsError.value = detailsResult.message
        }
    }
    // Reached after both branches, so loading ends on success and failure alike.
    detailsLoading.value = false
}
