package com.welmenix.manager26.ui.modules

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.welmenix.manager26.data.api.ClientDetailsData
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.api.PlanningDetailsData
import com.welmenix.manager26.data.api.ProductDetailsData
import com.welmenix.manager26.data.api.RepairDetailsData
import com.welmenix.manager26.data.api.ServiceDetailsData
import com.welmenix.manager26.data.api.SupplierDetailsData
import com.welmenix.manager26.data.sales.SalesDocumentPreviewData

private fun moduleListState(state: State<ModuleListUiState>): ModuleListUiState = state.value

private fun launchBarcodeScan(
    pinBeforeScan: () -> Unit,
    barcodeScanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    scanPrompt: String,
) {
    // Runs before the scanner activity is launched, so whatever it pins is already set when the
    // result comes back.
    pinBeforeScan()
    val options = ScanOptions().apply {
        // Only one-dimensional barcode types are requested, so 2D codes are not decoded.
        setDesiredBarcodeFormats(ScanOptions.ONE_D_CODE_TYPES)
        setPrompt(scanPrompt)
        setBeepEnabled(true)
        // Keeps the scanner in a single orientation while it is open.
        setOrientationLocked(true)
    }
    barcodeScanLauncher.launch(options)
}

// Readers and writers for the screen's remembered selection, detail, preview and loading states.

private fun selectedItem(state: MutableState<ModuleListItem?>): ModuleListItem? = state.value

private fun setSelectedItem(state: MutableState<ModuleListItem?>, value: ModuleListItem?) {
    state.value = value
}

private fun clientDetails(state: MutableState<ClientDetailsData?>): ClientDetailsData? = state.value

private fun setClientDetails(state: MutableState<ClientDetailsData?>, value: ClientDetailsData?) {
    state.value = value
}

private fun supplierDetails(state: MutableState<SupplierDetailsData?>): SupplierDetailsData? = state.value

private fun setSupplierDetails(state: MutableState<SupplierDetailsData?>, value: SupplierDetailsData?) {
    state.value = value
}

private fun productDetails(state: MutableState<ProductDetailsData?>): ProductDetailsData? = state.value

private fun setProductDetails(state: MutableState<ProductDetailsData?>, value: ProductDetailsData?) {
    state.value = value
}

private fun serviceDetails(state: MutableState<ServiceDetailsData?>): ServiceDetailsData? = state.value

private fun setServiceDetails(state: MutableState<ServiceDetailsData?>, value: ServiceDetailsData?) {
    state.value = value
}

private fun repairDetails(state: MutableState<RepairDetailsData?>): RepairDetailsData? = state.value

private fun setRepairDetails(state: MutableState<RepairDetailsData?>, value: RepairDetailsData?) {
    state.value = value
}

private fun planningDetails(state: MutableState<PlanningDetailsData?>): PlanningDetailsData? = state.value

private fun setPlanningDetails(state: MutableState<PlanningDetailsData?>, value: PlanningDetailsData?) {
    state.value = value
}

private fun salesPreview(state: MutableState<SalesDocumentPreviewData?>): SalesDocumentPreviewData? = state.value

private fun setSalesPreview(state: MutableState<SalesDocumentPreviewData?>, value: SalesDocumentPreviewData?) {
    state.value = value
}

private fun salesPreviewLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setSalesPreviewLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun salesPreviewError(state: MutableState<String>): String = state.value

private fun setSalesPreviewError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun detailsLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setDetailsLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun detailsError(state: MutableState<String>): String = state.value

private fun setDetailsError(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The page is read from the current state, so every row's key changes when the page changes.
 */
private fun itemKeyFor(kind: ModuleDataKind, state: State<ModuleListUiState>, index: Int, item: ModuleListItem) =
    listItemKey(kind, moduleListState(state).page, index, item)

/** Distinct list keys: kind, page and index plus the item's first usable id, code, invoice number or name. */
private fun listItemKey(kind: ModuleDataKind, page: Int, index: Int, item: ModuleListItem): String {
    // Id 0 counts as no id, and blank code or invoice numbers are skipped; a null name falls back
    // to "row", but a blank name is used as it stands.
    val stableId = item.id.takeIf { it != 0 }
        ?: item.code?.takeIf(String::isNotBlank)
        ?: item.invoiceNumber?.takeIf(String::isNotBlank)
        ?: item.name ?: "row"
    // Page and index keep keys distinct even when two rows share the same fallback value. For
    // example, page 2, index 5, id 0 and code "A1" give "<kind name>-p2-i5-A1".
    return "${kind.name}-p$page-i$index-$stableId"
}
