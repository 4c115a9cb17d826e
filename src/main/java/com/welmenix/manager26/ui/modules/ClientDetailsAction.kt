/*
 * Serves as a row click handler in function-object form. It marks the row selected, clears details
 * and errors left from an earlier row, and for client lists loads client details in the given
 * scope. The MutableState fields belong to the caller, which renders from them; this class only
 * writes them.
 */
package com.welmenix.manager26.ui.modules

import androidx.compose.runtime.MutableState
import com.welmenix.manager26.data.api.ClientDetailsData
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.api.SupplierDetailsData
import com.welmenix.manager26.data.repository.ClientDetailsResult
import com.welmenix.manager26.data.repository.ShopRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click handler for a client row, the counterpart of SupplierDetailsAction: details are loaded for
 * the two client lists.
 */
internal class ClientDetailsAction(
    private val item: ModuleListItem,
    private val kind: ModuleDataKind,
    private val scope: CoroutineScope,
    private val selectedItem: MutableState<ModuleListItem?>,
    private val clientDetails: MutableState<ClientDetailsData?>,
    private val supplierDetails: MutableState<SupplierDetailsData?>,
    private val detailsError: MutableState<String?>,
    private val detailsLoading: MutableState<Boolean>,
    private val repository: ShopRepository,
    private val designation: String
) : () -> Unit {
    override fun invoke() {
        selectedItem.value = item
        clientDetails.value = null
        supplierDetails.value = null
        detailsError.value = null
        // Only CLIENTS and CLIENTS_DEBTS load details; any other kind keeps the selection but ends
        // with loading off and nothing to show.
        if (kind != ModuleDataKind.CLIENTS && kind != ModuleDataKind.CLIENTS_DEBTS) {
            detailsLoading.value = false
            return
        }
        detailsLoading.value = true
        // The reset above runs before the launch, so the previous row's details never show while
        // the new ones load.
        scope.launch {
            when (val result = repository.fetchClientDetails(designation, item.id)) {
                is ClientDetailsResult.Success -> clientDetails.value = result.data
                is ClientDetailsResult.Error -> detailsError.value = result.message
            }
            // Runs after either result, so the loading flag is cleared on success and on error
            // alike.
            detailsLoading.value = false
        }
    }
}
