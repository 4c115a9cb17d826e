package com.welmenix.manager26.ui.modules

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.welmenix.manager26.R
import com.welmenix.manager26.data.api.ClientDetailsData
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.api.PlanningDetailsData
import com.welmenix.manager26.data.api.ProductDetailsData
import com.welmenix.manager26.data.api.RepairDetailsData
import com.welmenix.manager26.data.api.ServiceDetailsData
import com.welmenix.manager26.data.api.SupplierDetailsData
import com.welmenix.manager26.data.repository.ShopRepository
import com.welmenix.manager26.data.sales.SalesDocumentPreviewData
import com.welmenix.manager26.ui.components.ListPaginationBar
import com.welmenix.manager26.ui.shell.ShellNavigationViewModel
import com.welmenix.manager26.ui.theme.AccentBlack
import com.welmenix.manager26.ui.theme.TextSecondary
import com.welmenix.manager26.util.PdfPrintFormat
import kotlinx.coroutines.launch

@Composable
fun ModuleListScreen(
    repository: ShopRepository,
    designation: String,
    kind: ModuleDataKind,
    title: String,
    navigation: ShellNavigationViewModel,
    modifier: Modifier = Modifier
) {
    // The key holds both designation and kind, so each pair gets its own view model; with a shared
    // key the first instance would be returned again and the factory would never see the new
    // arguments.
    val viewModel: ModuleListViewModel = viewModel(
        key = "module_list_${designation}_${kind.name}",
        factory = ModuleListViewModel.Factory(repository, designation, kind)
    )
    val state by viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val productGrid = kind == ModuleDataKind.PRODUCTS
    val salesHubSubViewId = salesHubSubViewId(kind)
    val scanHintRes = if (salesHubSubViewId != null) R.string.sales_scan_prompt else R.string.product_scan_prompt
    val scanPrompt = stringResource(scanHintRes)
    // Remembered on kind, navigation and sub-view id so the lambda stays the same object across
    // recompositions, which keeps launchBarcodeScan's own remember from being rebuilt.
    val pinBeforeScan = remember(kind, navigation, salesHubSubViewId) {
        {
            if (kind == ModuleDataKind.PRODUCTS) {
                navigation.pinProductsStock()
            } else {
                salesHubSubViewId?.let(navigation::pinSalesSubView)
                Unit
            }
            // The trailing Unit gives the lambda the type () -> Unit whichever branch ran.
            Unit
        }
    }
    // The result callback calls pinBeforeScan again, even when the scan was cancelled.
    val barcodeScanLauncher = rememberLauncherForActivityResult(
        contract = ScanContract()
    ) { result ->
        pinBeforeScan()
        // Contents are null on cancel; surrounding spaces are trimmed and a blank result counts as
        // no code, so "  123 " searches for "123".
        val code = result.contents?.trim()?.takeIf { it.isNotBlank() }
        if (code != null) {
            // The text is set before search() so the search runs on the scanned code rather than
            // the previous input.
            viewModel.onSearchChange(code)
            viewModel.search()
        }
    }
    val launchBarcodeScan = remember(pinBeforeScan, scanPrompt, barcodeScanLauncher) {
        {
            pinBeforeScan()
            barcodeScanLauncher.launch(
                ScanOptions().apply {
                    setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES)
                    setPrompt(scanPrompt)
                    setBeepEnabled(true)
                    // Leaving orientation unlocked lets the scanner follow device rotation.
                    setOrientationLocked(false)
                }
            )
        }
    }
    // These are plain remember, not rememberSaveable, so open dialogs and loaded details are
    // dropped on configuration change.
    var selectedItem by remember { mutableStateOf<ModuleListItem?>(null) }
    var clientDetails by remember { mutableStateOf<ClientDetailsData?>(null) }
    var supplierDetails by remember { mutableStateOf<SupplierDetailsData?>(null) }
    var productDetails by remember { mutableStateOf<ProductDetailsData?>(null) }
    var serviceDetails by remember { mutableStateOf<ServiceDetailsData?>(null) }
    var repairDetails by remember { mutableStateOf<RepairDetailsData?>(null) }
    var planningDetails by remember { mutableStateOf<PlanningDetailsData?>(null) }
    var salesPreview by remember { mutableStateOf<SalesDocumentPreviewData?>(null) }
    var salesPreviewLoading by remember { mutableStateOf(false) }
    var salesPreviewError by remember { mutableStateOf<String?>(null) }
    var detailsLoading by remember { mutableStateOf(false) }
    var detailsError by remember { mutableStateOf<String?>(null) }
    // Keyed on page only: a refresh of the same page keeps the scroll position, a page change
    // returns to the top.
    LaunchedEffect(state.page) {
        listState.scrollToItem(0)
    }
    val hasList = state.total > 0
    // Room kept free at the bottom for the pagination bar drawn over the list.
    val paginationReserved = if (hasList) 128.dp else 0.dp
    Box(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(bottom = paginationReserved)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = state.search,
                    onValueChange = viewModel::onSearchChange,
                    modifier = Modifier.weight(1f),
                    placeholder = {
                        Text(
                            stringResource(
                                if (productGrid) R.string.product_search_hint
                                else if (salesHubSubViewId != null) R.string.sales_search_hint
                                else R.string.module_search_hint
                            )
                        )
                    },
                    trailingIcon = {
                        when {
                            // A running search takes precedence over the clear button, so both
                            // never show together.
                            state.isSearching -> {
                                CircularProgressIndicator(
                                    modifier = Modifier.padding(12.dp),
                                    strokeWidth = 2.dp
                                )
                            }
                            state.search.isNotEmpty() -> {
                                // Clearing only resets the text; no search() is triggered here.
                                IconButton(onClick = { viewModel.onSearchChange("") }) {
                                    Text("\u2715")
                                }
                            }
                        }
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = { viewModel.search() }
                    ),
                    singleLine = true
                )
                if (supportsBarcodeScan(kind)) {
                    Spacer(Modifier.width(8.dp))
                    Surface(
                        onClick = launchBarcodeScan,
                        modifier = Modifier.size(52.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = AccentBlack
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                imageVector = Icons.Default.QrCodeScanner,
                                contentDescription = stringResource(
                                    if (salesHubSubViewId != null) R.string.sales_scan_barcode
                                    else R.string.product_scan_barcode
                                ),
                                tint = Color.White
                            )
                        }
                    }
                }
                // Disabled while a refresh runs so taps cannot queue a second one.
                IconButton(
                    onClick = { viewModel.refresh() },
                    enabled = !state.isRefreshing
                ) {
                    Text("\u21BB")
                }
            }
            Text(
                text = stringResource(R.string.module_total_count, state.total),
                color = TextSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 8.dp)
            )
            // The offline note is shown only for kinds outside this list; adding a kind that
            // should hide it means extending the condition.
            if (state.isOffline && !productGrid && kind != ModuleDataKind.SERVICES && kind != ModuleDataKind.MAINTENANCE && kind != ModuleDataKind.PLANNINGS && kind != ModuleDataKind.SALES && kind != ModuleDataKind.SALES_INVOICES && kind != ModuleDataKind.DELIVERY_NOTES && kind != ModuleDataKind.PROFORMAS && kind != ModuleDataKind.PURCHASES && kind != ModuleDataKind.PURCHASE_RETURNS && kind != ModuleDataKind.EXPENSES) {
                Text(
                    text = stringResource(R.string.module_offline_data),
                    color = TextSecondary,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                when {
                    // The spinner and error text replace the list only when there are no items;
                    // with items present, a reload or error leaves the current rows visible.
                    state.isLoading && state.items.isEmpty() -> {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    }
                    state.errorKey != null && state.items.isEmpty() -> {
                        // errorKey was checked non-null in this branch's condition.
                        val msg = moduleErrorMessage(state.errorKey!!)
                        Text(
                            text = msg,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).padding(16.dp)
                        )
                    }
                    state.items.isEmpty() -> {
                        Text(
                            text = stringResource(R.string.module_empty),
                            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).padding(16.dp)
                        )
                    }
                    else -> {
                        val rowItems = state.items
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Besides id, the key carries amounts, counts and status fields, so a
                            // row whose values change gets a new key and loses its per-item state.
                            // The index keeps keys unique even if ids repeat. With every optional
                            // field null, kind CLIENTS, id 42 at index 3, the key is CLIENTS, 42
                            // and 3 joined with eleven underscores between 42 and 3.
                            itemsIndexed(
                                items = rowItems,
                                key = { index, item ->
                                    "${kind.name}_${item.id}_${item.primaryAmount ?: ""}_${item.remainingAmount ?: ""}_${item.clientId ?: ""}_${item.supplierId ?: ""}_${item.salesCount ?: ""}_${item.purchasesCount ?: ""}_${item.debtsCount ?: ""}_${item.status ?: ""}_${item.statusLabel ?: ""}_${item.statusImpl ?: ""}_$index"
                                }
                            ) { _, item ->
                                val openDetails: () -> Unit = {
                                    selectedItem = item
                                    clientDetails = null
                                    supplierDetails = null
                                    productDetails = null
                                    serviceDetails = null
                                    repairDetails = null
                                    planningDetails = null
                                    detailsError = null
                                    detailsLoading = true
                                    scope.launch {
                                        // Every detail slot was cleared above, so a dialog never
                                        // shows data from a previously selected item. Kinds
                                        // outside this when fetch nothing, leaving failure null
                                        // and loading cleared at once.
                                        val failure = when (kind) {
                                            ModuleDataKind.CLIENTS, ModuleDataKind.CLIENTS_DEBTS ->
                                                repository.getClientDetails(designation, item.id)
                                                    .onSuccess { clientDetails = it }.exceptionOrNull()
                                            ModuleDataKind.SUPPLIERS, ModuleDataKind.SUPPLIERS_DEBTS ->
                                                repository.getSupplierDetails(designation, item.id)
                                                    .onSuccess { supplierDetails = it }.exceptionOrNull()
                                            ModuleDataKind.PRODUCTS ->
                                                repository.getProductDetails(designation, item.id)
                                                    .onSuccess { productDetails = it }.exceptionOrNull()
                                            ModuleDataKind.SERVICES ->
                                                repository.getServiceDetails(designation, item.id)
                                                    .onSuccess { serviceDetails = it }.exceptionOrNull()
                                            ModuleDataKind.MAINTENANCE ->
                                                repository.getRepairDetails(designation, item.id)
                                                    .onSuccess { repairDetails = it }.exceptionOrNull()
                                            ModuleDataKind.PLANNINGS ->
                                                repository.getPlanningDetails(designation, item.id)
                                                    .onSuccess { planningDetails = it }.exceptionOrNull()
                                            else -> null
                                        }
                                        // An exception without a message becomes "", which is
                                        // still non-null and so still routes the dialog to its
                                        // error branch.
                                        detailsError = failure?.let { it.message.orEmpty() }
                                        detailsLoading = false
                                    }
                                }
                                // salesPreviewSaleId is tried first and item.id is the fallback;
                                // when both are blank nothing is requested and no loading dialog
                                // opens.
                                val openSalesPreview: () -> Unit = {
                                    val saleId = salesPreviewSaleId(item).ifBlank { item.id }
                                    if (saleId.isNotBlank()) {
                                        salesPreviewLoading = true
                                        scope.launch {
                                            // Invoice rows use the invoice preview endpoint; every
                                            // other kind reaching here uses the sales preview.
                                            val result = if (kind == ModuleDataKind.SALES_INVOICES) {
                                                repository.getInvoicePreview(designation, saleId)
                                            } else {
                                                repository.get_sales_preview(designation, saleId)
                                            }
                                            // Loading is cleared before the outcome is applied, so
                                            // the spinner dialog closes before the preview or
                                            // error dialog appears.
                                            salesPreviewLoading = false
                                            val preview = result.getOrNull()
                                            if (preview != null) {
                                                salesPreview = preview
                                            } else {
                                                // A failure with no message still sets a non-null ""
                                                // and opens the error dialog.
                                                salesPreviewError = result.exceptionOrNull()?.message.orEmpty()
                                            }
                                        }
                                    }
                                }
                                // Only grouped SALES rows and SALES_INVOICES open a preview;
                                // ungrouped SALES rows fall through to the generic card, whose
                                // openDetails fetches nothing for that kind.
                                if (kind == ModuleDataKind.PRODUCTS) {
                                    ProductGridCard(
                                        item = item,
                                        onClick = openDetails
                                    )
                                } else if (kind == ModuleDataKind.SALES && item.isGroupedSalesHistory) {
                                    SalesGroupedRow(
                                        item = item,
                                        onClick = openSalesPreview
                                    )
                                } else if (kind == ModuleDataKind.SALES_INVOICES) {
                                    salesRowShell(
                                        item = item,
                                        onClick = openSalesPreview
                                    )
                                } else {
                                    ModuleListItemCard(
                                        item = item,
                                        kind = kind,
                                        canShowDetails = supportsDetails(kind),
                                        onClick = openDetails
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // Drawn over the list, aligned to the bottom; the column's bottom padding keeps rows from
        // hiding under it.
        if (hasList) {
            ListPaginationBar(
                page = state.page,
                totalPages = state.totalPages,
                total = state.total,
                rangeStart = state.rangeStart,
                rangeEnd = state.rangeEnd,
                loading = state.isLoading,
                onPrevious = viewModel::previousPage,
                onNext = viewModel::nextPage,
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
            )
        }
    }
    // CLIENTS and CLIENTS_DEBTS share clientDetails but open different dialogs, as do SUPPLIERS
    // and SUPPLIERS_DEBTS. Other kinds show no dialog.
    selectedItem?.let { it ->
        when (kind) {
            ModuleDataKind.CLIENTS -> {
                ClientInfoDialog(
                    item = it,
                    data = clientDetails,
                    loading = detailsLoading,
                    error = detailsError,
                    onDismiss = {
                        selectedItem = null
                        clientDetails = null
                        detailsError = null
                    }
                )
            }
            ModuleDataKind.CLIENTS_DEBTS -> {
                ClientPaymentsDialog(
                    item = it,
                    data = clientDetails,
                    loading = detailsLoading,
                    error = detailsError,
                    onDismiss = {
                        selectedItem = null
                        clientDetails = null
                        detailsError = null
                    }
                )
            }
            ModuleDataKind.PRODUCTS -> {
                ProductInfoDialog(
                    item = it,
                    data = productDetails,
                    loading = detailsLoading,
                    error = detailsError,
                    onDismiss = {
                        selectedItem = null
                        productDetails = null
                        detailsError = null
                    }
                )
            }
            ModuleDataKind.SERVICES -> {
                ServiceInfoDialog(
                    item = it,
                    data = serviceDetails,
                    loading = detailsLoading,
                    error = detailsError,
                    onDismiss = {
                        selectedItem = null
                        serviceDetails = null
                        detailsError = null
                    }
                )
            }
            ModuleDataKind.MAINTENANCE -> {
                RepairInfoDialog(
                    item = it,
                    data = repairDetails,
                    loading = detailsLoading,
                    error = detailsError,
                    onDismiss = {
                        selectedItem = null
                        repairDetails = null
                        detailsError = null
                    }
                )
            }
            ModuleDataKind.PLANNINGS -> {
                PlanningInfoDialog(
                    item = it,
                    data = planningDetails,
                    loading = detailsLoading,
                    error = detailsError,
                    onDismiss = {
                        selectedItem = null
                        planningDetails = null
                        detailsError = null
                    }
                )
            }
            ModuleDataKind.SUPPLIERS -> {
                SupplierInfoDialog(
                    item = it,
                    data = supplierDetails,
                    loading = detailsLoading,
                    error = detailsError,
                    onDismiss = {
                        selectedItem = null
                        supplierDetails = null
                        detailsError = null
                    }
                )
            }
            ModuleDataKind.SUPPLIERS_DEBTS -> {
                SupplierPaymentsDialog(
                    item = it,
                    data = supplierDetails,
                    loading = detailsLoading,
                    error = detailsError,
                    onDismiss = {
                        selectedItem = null
                        supplierDetails = null
                        detailsError = null
                    }
                )
            }
            else -> { Unit }
        }
        Unit
    }
    salesPreview?.let { it ->
        SalesDocumentPreviewDialog(
            title = it.title,
            html = it.html,
            subtitle = it.title,
            format = if (kind == ModuleDataKind.SALES) PdfPrintFormat.POS_TICKET else PdfPrintFormat.A4,
            supportsPdfDownload = supportsSalesPdfDownload(kind),
            onDismiss = { salesPreview = null }
        )
        Unit
    }
    // Dismissing only hides the spinner; the request keeps running and its preview or error still
    // shows when it arrives.
    if (salesPreviewLoading) {
        AlertDialog(
            onDismissRequest = { salesPreviewLoading = false },
            confirmButton = {},
            title = { Text(stringResource(R.string.sales_preview_loading)) },
            text = { CircularProgressIndicator() }
        )
    }
    salesPreviewError?.let { it ->
        AlertDialog(
            onDismissRequest = { salesPreviewError = null },
            confirmButton = {
                TextButton(onClick = { salesPreviewError = null }) { Text(stringResource(android.R.string.ok)) }
            },
            title = { Text(stringResource(R.string.sales_preview_error_title)) },
            text = { Text(salesPreviewErrorMessage(it)) }
        )
        Unit
    }
}

/**
 * Branch order matters: loading wins over error, and error wins over missing data, so a stale
 * error is never shown while a fetch is in flight.
 */
@Composable
private fun ClientInfoDialog(item: ModuleListItem, data: ClientDetailsData?, loading: Boolean, error: String?, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(item.title) },
        text = {
            when {
                loading -> {
                    CircularProgressIndicator(modifier = Modifier.padding(8.dp), strokeWidth = 2.dp)
                }
                // An empty error string still takes this branch.
                error != null -> Text(text = moduleErrorMessage(error), color = MaterialTheme.colorScheme.error)
                data == null -> Text(text = stringResource(R.string.module_empty))
                else -> ClientDetailsContent(data = data)
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.ok)) }
        }
    )
}

/**
 * Same loading, error and empty handling as ClientInfoDialog, but renders payments from the same
 * ClientDetailsData.
 */
@Composable
private fun ClientPaymentsDialog(item: ModuleListItem, data: ClientDetailsData?, loading: Boolean, error: String?, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(item.title) },
        text = {
            when {
                loading -> {
                    CircularProgressIndicator(modifier = Modifier.padding(8.dp), strokeWidth = 2.dp)
                }
                error != null -> Text(text = moduleErrorMessage(error), color = MaterialTheme.colorScheme.error)
                data == null -> Text(text = stringResource(R.string.module_empty))
                else -> ClientPaymentsContent(data = data)
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.ok)) }
        }
    )
}
