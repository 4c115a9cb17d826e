/*
 * Shows one paginated, searchable module list, such as clients, suppliers, products, services,
 * repairs, plannings or sales and purchase documents, together with the dialogs its rows open.
 * ModuleListScreen gets a ModuleListViewModel keyed by designation and kind and draws its ui state
 * as a search row, a total count, the list and a pagination bar. Search, refresh, paging and
 * barcode scan results all go back to that view model. The remembered dialog holders are handed to
 * ModuleListItemContent, which builds each row's click action, and the screen reads the same
 * holders to choose a details dialog, a document preview, a loading dialog or an error dialog.
 * ModuleListRow draws one row per kind, and the private total helpers work out paid and due
 * amounts from loaded details, falling back to list fields.
 */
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
import com.welmenix.manager26.data.api.ClientPaymentHistoryItem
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
import com.welmenix.manager26.ui.theme.SurfaceGray
import com.welmenix.manager26.ui.theme.TextSecondary
import com.welmenix.manager26.util.PdfPrintFormat
import kotlinx.coroutines.launch
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.journeyapps.barcodescanner.ScanIntentResult
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.ui.text.font.FontWeight
import com.welmenix.manager26.ui.theme.DangerRed
import com.welmenix.manager26.ui.theme.SuccessGreen
import com.welmenix.manager26.util.Formatters
import kotlin.math.abs
import kotlin.math.max
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.platform.LocalConfiguration

/**
 * Entry composable for one module list. The ViewModel is built through its Factory from the
 * repository, designation and kind, and everything else here reads only its uiState plus dialog
 * state remembered locally. A different designation or kind produces a different ViewModel key, so
 * that list gets fresh state and does not reuse the previous list's page or search text.
 */
@Composable
fun ModuleListScreen(
    repository: ShopRepository,
    designation: String,
    kind: ModuleDataKind,
    title: String,
    navigation: ShellNavigationViewModel,
    modifier: Modifier = Modifier
) {
    // The key joins designation and kind. For example, designation "main" with CLIENTS gives
    // "module_list_main_CLIENTS". Each pair therefore keeps its own ViewModel in the current
    // ViewModelStoreOwner, and moving between lists does not mix their pages, search text or
    // loaded rows.
    val viewModel: ModuleListViewModel = viewModel(
        key = "module_list_${designation}_${kind.name}",
        factory = ModuleListViewModel.Factory(repository, designation, kind)
    )
    // The State object is kept alongside the delegated value because itemKeyFor receives uiState
    // itself. It reads the page current at the moment keys are computed, not a value captured
    // during composition.
    val uiState = viewModel.uiState.collectAsState()
    val state by uiState
    // Remembered for the life of this composition. The LaunchedEffect further down scrolls it back
    // to the first row whenever the page number changes.
    val listState = rememberLazyListState()
    // Any coroutine launched in this scope is cancelled when the screen leaves composition. It is
    // passed to ModuleListItemContent together with the repository and the dialog holders.
    val scope = rememberCoroutineScope()
    // Products get their own search hint and are one of the kinds excluded from the offline note
    // below.
    val productGrid = kind == ModuleDataKind.PRODUCTS
    // Null when the kind has no sales hub sub-view. This null picks the scan prompt, the search
    // hint and the scan icon description. It also decides whether pinBeforeScan pins anything for
    // kinds other than PRODUCTS.
    val salesHubSubViewId = kind.salesHubSubViewId()
    val scanHintRes = if (salesHubSubViewId != null) R.string.sales_scan_prompt else R.string.product_scan_prompt
    val scanPrompt = stringResource(scanHintRes)
    // Remembered per kind, navigation and sub-view, so the same lambda instance survives
    // recompositions and keeps launchBarcodeScan stable. For PRODUCTS it pins the products stock
    // view, and for a kind with a sales sub-view it pins that sub-view. For any other kind it does
    // nothing.
    val pinBeforeScan = remember(kind, navigation, salesHubSubViewId) {
        {
            if (kind == ModuleDataKind.PRODUCTS) {
                navigation.pinProductsStock()
            } else {
                salesHubSubViewId?.let(navigation::pinSalesSubView)
            }
            // The if/else evaluates to Unit in one branch and Unit? in the other. The explicit
            // Unit gives the lambda the plain () -> Unit type that launchBarcodeScan takes.
            Unit
        }
    }
    // Registers the scanner activity contract. The callback runs each time the scan activity
    // returns, whether or not a code was read.
    val barcodeScanLauncher = rememberLauncherForActivityResult(
        contract = ScanContract()
    ) { result ->
        pinBeforeScan()
        // Null contents, as after a cancel, and whitespace-only codes are dropped. For example, "
        // 123456 " becomes "123456", while "   " becomes null and starts no search.
        val code = result.contents?.trim()?.takeIf { it.isNotBlank() }
        if (code != null) {
            // The scanned code first replaces the search text, then search() runs, which is the
            // same call the keyboard Done action makes.
            viewModel.onSearchChange(code)
            viewModel.search()
        }
    }
    // Keyed on its three inputs so the scan Surface gets a stable onClick. Every launch goes
    // through the top-level launchBarcodeScan, which pins the view before opening the scanner.
    val launchBarcodeScan = remember(pinBeforeScan, scanPrompt, barcodeScanLauncher) {
        { launchBarcodeScan(pinBeforeScan, barcodeScanLauncher, scanPrompt) }
    }
    // These are plain remember, not rememberSaveable, so open dialogs and loaded details are
    // dropped on configuration change.
    // The row click handlers write these holders; the dialogs below read them.
    val selectedItemState = remember { mutableStateOf<ModuleListItem?>(null) }
    // One holder per details type. Only the holder matching the kind is read by the dialog block
    // at the bottom, and each dialog's dismiss clears its own holder together with the selection
    // and the error.
    val clientDetailsState = remember { mutableStateOf<ClientDetailsData?>(null) }
    val supplierDetailsState = remember { mutableStateOf<SupplierDetailsData?>(null) }
    val productDetailsState = remember { mutableStateOf<ProductDetailsData?>(null) }
    val serviceDetailsState = remember { mutableStateOf<ServiceDetailsData?>(null) }
    val repairDetailsState = remember { mutableStateOf<RepairDetailsData?>(null) }
    val planningDetailsState = remember { mutableStateOf<PlanningDetailsData?>(null) }
    val salesPreviewState = remember { mutableStateOf<SalesDocumentPreviewData?>(null) }
    // Document previews have their own loading and error holders, separate from the details ones.
    // A preview failure therefore shows its own error dialog instead of the limited-details note.
    val salesPreviewLoadingState = remember { mutableStateOf(false) }
    val salesPreviewErrorState = remember { mutableStateOf<String?>(null) }
    // Shared by every details dialog: while it is true, the open dialog shows a spinner in place
    // of its fields. None of the dismiss lambdas below resets it.
    val detailsLoadingState = remember { mutableStateOf(false) }
    // A non-null key makes details dialogs add a limited-details note, or show that note in place
    // of an empty payment history. The fields keep falling back to the list item either way.
    val detailsErrorState = remember { mutableStateOf<String?>(null) }
    // Delegated views of the holders above, read and written by the dialogs and their dismiss
    // lambdas. ModuleListItemContent receives the holders themselves, because a by-delegated local
    // cannot be passed on as a writable reference.
    var selectedItem by selectedItemState
    var clientDetails by clientDetailsState
    var supplierDetails by supplierDetailsState
    var productDetails by productDetailsState
    var serviceDetails by serviceDetailsState
    var repairDetails by repairDetailsState
    var planningDetails by planningDetailsState
    var salesPreview by salesPreviewState
    var salesPreviewLoading by salesPreviewLoadingState
    var salesPreviewError by salesPreviewErrorState
    var detailsLoading by detailsLoadingState
    var detailsError by detailsErrorState
    // Runs on first composition and again each time the page number changes. Moving to another
    // page therefore starts at the top instead of keeping the old scroll offset.
    LaunchedEffect(state.page) {
        listState.scrollToItem(0)
    }
    // total counts the rows across all pages, not only the loaded page. When it is 0, neither the
    // pagination bar nor the space kept for it exists.
    val hasList = state.total > 0
    // Room kept free at the bottom for the pagination bar drawn over the list.
    val paginationReserved = if (hasList) 128.dp else 0.dp
    // The outer Box lets the pagination bar be aligned to the bottom on top of the Column. The
    // Column keeps that area free with bottom padding.
    Box(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(bottom = paginationReserved)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The text changes only through onSearchChange. In this field, search() runs only
                // from the keyboard Done action; scans call it from the launcher callback.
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
                            // A running search shows a spinner instead of the clear button. The
                            // clear button appears only when no search is running and the text is
                            // non-empty.
                            state.isSearching -> {
                                CircularProgressIndicator(
                                    modifier = Modifier.padding(12.dp),
                                    strokeWidth = 2.dp
                                )
                            }
                            state.search.isNotEmpty() -> {
                                // Clearing only resets the text through onSearchChange. No
                                // search() call is made from this button.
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
                // The scan button appears only for kinds where supportsBarcodeScan() is true. Its
                // icon description uses the sales wording when the kind has a sales hub sub-view
                // and the product wording otherwise.
                if (kind.supportsBarcodeScan()) {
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
                // Disabled while state.isRefreshing is true, so this button cannot ask for another
                // refresh until the current one ends.
                IconButton(
                    onClick = { viewModel.refresh() },
                    enabled = !state.isRefreshing
                ) {
                    Text("\u21BB")
                }
            }
            // Shows state.total, the count across all pages, which the view model keeps together
            // with the current page.
            Text(
                text = stringResource(R.string.module_total_count, state.total),
                color = TextSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 8.dp)
            )
            // The offline note shows only when state.isOffline is set and the kind is none of the
            // eleven excluded ones: products, services, maintenance, plannings and the seven
            // document kinds. Of the kinds named in this file, that leaves clients, client debts,
            // suppliers and supplier debts.
            if (state.isOffline && !productGrid && kind != ModuleDataKind.SERVICES && kind != ModuleDataKind.MAINTENANCE && kind != ModuleDataKind.PLANNINGS && kind != ModuleDataKind.SALES && kind != ModuleDataKind.SALES_INVOICES && kind != ModuleDataKind.DELIVERY_NOTES && kind != ModuleDataKind.PROFORMAS && kind != ModuleDataKind.PURCHASES && kind != ModuleDataKind.PURCHASE_RETURNS && kind != ModuleDataKind.EXPENSES) {
                Text(
                    text = stringResource(R.string.module_offline_data),
                    color = TextSecondary,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }
            // weight(1f) gives this Box the Column height left after the search row, the count and
            // the note. The LazyColumn inside therefore has a bounded height.
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                // Branch order matters. The spinner and the error text replace the list only while
                // items is empty, so when a reload is running or fails while rows are already
                // present, those rows stay on screen.
                when {
                    state.isLoading && state.items.isEmpty() -> {
                        // Full-size centred spinner, reached only when loading starts with no rows
                        // yet.
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    }
                    state.errorKey != null && state.items.isEmpty() -> {
                        // The branch condition has just checked errorKey for null.
                        // moduleErrorMessage turns keys it does not list into the generic server
                        // message.
                        val msg = moduleErrorMessage(state.errorKey!!)
                        Text(
                            text = msg,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).padding(16.dp)
                        )
                    }
                    // No rows, no load running and no error gives the empty message. A page with
                    // total above 0 but no items also lands here, with the pagination bar still
                    // drawn.
                    state.items.isEmpty() -> {
                        Text(
                            text = stringResource(R.string.module_empty),
                            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).padding(16.dp)
                        )
                    }
                    else -> {
                        // Taken once for this composition, so the row content and the keys below
                        // both come from the same list.
                        val rowItems = state.items
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Each row's key comes from itemKeyFor, and its click action from
                            // ModuleListItemContent, which picks the details dialog or the document
                            // preview for the kind.
                            val rowContent = ModuleListItemContent(
                                rowItems, kind, scope, repository, designation,
                                selectedItemState, clientDetailsState, supplierDetailsState,
                                detailsErrorState, detailsLoadingState, productDetailsState,
                                serviceDetailsState, repairDetailsState, planningDetailsState,
                                salesPreviewState, salesPreviewErrorState, salesPreviewLoadingState
                            )
                            // Keys come from listItemKey, which mixes kind, page and index with an
                            // id. They stay distinct within a page even when two rows share an id
                            // or a code.
                            itemsIndexed(
                                rowItems,
                                key = { index, item -> itemKeyFor(kind, uiState, index, item) }
                            ) { index, _ -> rowContent(this, index) }
                        }
                    }
                }
            }
        }
        // Drawn over the reserved bottom space. Previous and next go to the view model; when its
        // page changes, the LaunchedEffect above scrolls back to the first row.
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
    // The open details dialog is chosen by the screen's kind, not by anything on the item. Every
    // dismiss clears the selection, that kind's details and the error, and leaves detailsLoading
    // as it is. Document kinds fall into the empty else, so a selected document opens nothing
    // here; their rows open the preview dialogs below instead.
    selectedItem?.let {
        when (kind) {
            ModuleDataKind.CLIENTS -> {
                // CLIENTS and CLIENTS_DEBTS both read clientDetails but show different dialogs.
                // Here the dialog shows contact and base info; the debts kind shows payment totals
                // and history.
                ClientInfoDialog(
                    client = it,
                    details = clientDetails,
                    isLoading = detailsLoading,
                    errorKey = detailsError,
                    onDismiss = {
                        selectedItem = null
                        clientDetails = null
                        detailsError = null
                    }
                )
            }
            ModuleDataKind.CLIENTS_DEBTS -> {
                ClientPaymentsDialog(
                    client = it,
                    details = clientDetails,
                    isLoading = detailsLoading,
                    errorKey = detailsError,
                    onDismiss = {
                        selectedItem = null
                        clientDetails = null
                        detailsError = null
                    }
                )
            }
            // Products read productDetails; dismissing clears only that holder along with the
            // selection and the error.
            ModuleDataKind.PRODUCTS -> {
                ProductInfoDialog(
                    product = it,
                    details = productDetails,
                    isLoading = detailsLoading,
                    errorKey = detailsError,
                    onDismiss = {
                        selectedItem = null
                        productDetails = null
                        detailsError = null
                    }
                )
            }
            ModuleDataKind.SERVICES -> {
                ServiceInfoDialog(
                    service = it,
                    details = serviceDetails,
                    isLoading = detailsLoading,
                    errorKey = detailsError,
                    onDismiss = {
                        selectedItem = null
                        serviceDetails = null
                        detailsError = null
                    }
                )
            }
            // MAINTENANCE rows open the repair dialog, which is fed by repairDetails.
            ModuleDataKind.MAINTENANCE -> {
                RepairInfoDialog(
                    repair = it,
                    details = repairDetails,
                    isLoading = detailsLoading,
                    errorKey = detailsError,
                    onDismiss = {
                        selectedItem = null
                        repairDetails = null
                        detailsError = null
                    }
                )
            }
            ModuleDataKind.PLANNINGS -> {
                PlanningInfoDialog(
                    planning = it,
                    details = planningDetails,
                    isLoading = detailsLoading,
                    errorKey = detailsError,
                    onDismiss = {
                        selectedItem = null
                        planningDetails = null
                        detailsError = null
                    }
                )
            }
            // SUPPLIERS and SUPPLIERS_DEBTS share supplierDetails in the same way the two client
            // kinds share clientDetails.
            ModuleDataKind.SUPPLIERS -> {
                SupplierInfoDialog(
                    supplier = it,
                    details = supplierDetails,
                    isLoading = detailsLoading,
                    errorKey = detailsError,
                    onDismiss = {
                        selectedItem = null
                        supplierDetails = null
                        detailsError = null
                    }
                )
            }
            ModuleDataKind.SUPPLIERS_DEBTS -> {
                SupplierPaymentsDialog(
                    supplier = it,
                    details = supplierDetails,
                    isLoading = detailsLoading,
                    errorKey = detailsError,
                    onDismiss = {
                        selectedItem = null
                        supplierDetails = null
                        detailsError = null
                    }
                )
            }
            else -> {}
        }
    }
    // Shown whenever a preview is present. The PDF format is POS_TICKET only for SALES and A4 for
    // every other kind, and the document title is also used as the PDF file name. Dismissing
    // clears only the preview.
    salesPreview?.let {
        SalesDocumentPreviewDialog(
            title = it.title,
            html = it.html,
            pdfFileName = it.title,
            pdfFormat = if (kind == ModuleDataKind.SALES) PdfPrintFormat.POS_TICKET else PdfPrintFormat.A4,
            showDownloadPdf = kind.supportsSalesPdfDownload(),
            onDismiss = { salesPreview = null }
        )
    }
    // Progress dialog while a preview loads. Dismissing it only sets the loading flag to false and
    // leaves salesPreview and salesPreviewError alone.
    if (salesPreviewLoading) {
        AlertDialog(
            onDismissRequest = { salesPreviewLoading = false },
            confirmButton = {},
            title = { Text(stringResource(R.string.sales_preview_loading)) },
            text = { CircularProgressIndicator() }
        )
    }
    // salesPreviewErrorMessage turns the key into text. Both the OK button and dismissing outside
    // set the error back to null, which closes this dialog.
    salesPreviewError?.let {
        AlertDialog(
            onDismissRequest = { salesPreviewError = null },
            confirmButton = {
                TextButton(onClick = { salesPreviewError = null }) { Text(stringResource(android.R.string.ok)) }
            },
            title = { Text(stringResource(R.string.sales_preview_error_title)) },
            text = { Text(salesPreviewErrorMessage(it)) }
        )
    }
}

/**
 * Pins the current view first, then opens the scanner limited to one-dimensional barcode formats,
 * with the beep on and the orientation locked. The result arrives in the barcodeScanLauncher
 * callback in ModuleListScreen, which pins again and runs the search.
 */
private fun launchBarcodeScan(
    pinBeforeScan: () -> Unit,
    barcodeScanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    scanPrompt: String,
) {
    pinBeforeScan()
    val options = ScanOptions().apply {
        // ONE_D_CODE_TYPES leaves out QR and other two-dimensional formats, so only linear
        // barcodes are recognised.
        setDesiredBarcodeFormats(ScanOptions.ONE_D_CODE_TYPES)
        setPrompt(scanPrompt)
        setBeepEnabled(true)
        setOrientationLocked(true)
    }
    barcodeScanLauncher.launch(options)
}

// Writers for the screen's remembered selection, detail and loading states.

internal fun setSelectedItem(state: MutableState<ModuleListItem?>, value: ModuleListItem?) {
    // Each writer takes the holder rather than a plain value, so code that has only the
    // MutableState can still set it. Writing value recomposes readers such as the dialog block in
    // ModuleListScreen.
    state.value = value
}

internal fun setClientDetails(state: MutableState<ClientDetailsData?>, value: ClientDetailsData?) {
    state.value = value
}

internal fun setSupplierDetails(state: MutableState<SupplierDetailsData?>, value: SupplierDetailsData?) {
    state.value = value
}

internal fun setProductDetails(state: MutableState<ProductDetailsData?>, value: ProductDetailsData?) {
    state.value = value
}

internal fun setServiceDetails(state: MutableState<ServiceDetailsData?>, value: ServiceDetailsData?) {
    state.value = value
}

internal fun setRepairDetails(state: MutableState<RepairDetailsData?>, value: RepairDetailsData?) {
    state.value = value
}

internal fun setPlanningDetails(state: MutableState<PlanningDetailsData?>, value: PlanningDetailsData?) {
    state.value = value
}

/**
 * The flag that every details dialog reads to swap its fields for a spinner.
 */
internal fun setDetailsLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Any non-null value adds the limited-details note to the open dialog; null removes it.
 */
internal fun setDetailsError(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Reads state.value when called instead of using a captured page, so keys use the page that is
 * current when LazyColumn asks for them.
 */
private fun itemKeyFor(kind: ModuleDataKind, state: State<ModuleListUiState>, index: Int, item: ModuleListItem) =
    listItemKey(kind, state.value.page, index, item)

/** Distinct list keys: kind, page and index plus the item's first usable id, code, invoice number or name. */
private fun listItemKey(kind: ModuleDataKind, page: Int, index: Int, item: ModuleListItem): String {
    // The id part is the first of: an id other than 0, a non-blank code, a non-blank invoice
    // number, the name as it is (even when blank), or "row". For example, CLIENTS on page 2, index
    // 3, with id 0 and code "C12" gives "CLIENTS-p2-i3-C12". A PRODUCTS row with none of these set
    // at page 1, index 0 gives "PRODUCTS-p1-i0-row".
    val stableId = item.id.takeIf { it != 0 }
        ?: item.code?.takeIf(String::isNotBlank)
        ?: item.invoiceNumber?.takeIf(String::isNotBlank)
        ?: item.name ?: "row"
    // The index alone already makes keys unique within one page. The id part makes a slot's key
    // change when a different item moves into the same index.
    return "${kind.name}-p$page-i$index-$stableId"
}

// Draws one module list entry, choosing its layout by module kind.
@Composable
fun ModuleListRow(kind: ModuleDataKind, item: ModuleListItem, onClick: (() -> Unit)? = null) {
    // The whole row is the click target, and clickable is disabled when onClick is null. padding
    // comes after clickable, so the padded area also takes clicks.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(14.dp)
    ) {
        when (kind) {
            // The four contact kinds share name, code and phone. Only the right-hand side of the
            // phone row differs between them.
            ModuleDataKind.CLIENTS,
            ModuleDataKind.CLIENTS_DEBTS,
            ModuleDataKind.SUPPLIERS,
            ModuleDataKind.SUPPLIERS_DEBTS -> {
                Text(
                    text = item.name.orEmpty(),
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = item.code.orEmpty(),
                    color = TextSecondary,
                    fontSize = 12.sp
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(text = item.phone.orEmpty(), fontSize = 13.sp)
                    // The right-hand side shows paid and due for client debts, activity for
                    // suppliers, paid and due for supplier debts, and city for the remaining kind
                    // in this branch, CLIENTS.
                    when (kind) {
                        ModuleDataKind.CLIENTS_DEBTS -> {
                            Column(horizontalAlignment = Alignment.End) {
                                // A missing totalPaid is shown as a formatted 0 rather than
                                // hidden.
                                Text(
                                    stringResource(
                                        R.string.client_list_paid_short,
                                        Formatters.formatCurrency(item.totalPaid ?: 0.0)
                                    ),
                                    color = SuccessGreen,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                                // Details are passed as null, so the due amount comes only from
                                // the list item: its totalDue, or else its balance and totals as
                                // clientTotalDue derives them.
                                Text(
                                    stringResource(
                                        R.string.client_list_due_short,
                                        Formatters.formatCurrency(clientTotalDue(item, null))
                                    ),
                                    color = DangerRed,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }
                        ModuleDataKind.SUPPLIERS -> {
                            Text(
                                text = item.activity.orEmpty(),
                                color = TextSecondary,
                                fontSize = 13.sp
                            )
                        }
                        ModuleDataKind.SUPPLIERS_DEBTS -> {
                            Column(horizontalAlignment = Alignment.End) {
                                Text(
                                    stringResource(
                                        R.string.supplier_list_paid_short,
                                        Formatters.formatCurrency(item.totalPaid ?: 0.0)
                                    ),
                                    color = SuccessGreen,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                                // With null details this is the item's totalDue, or else its
                                // balance clamped at zero.
                                Text(
                                    stringResource(
                                        R.string.supplier_list_due_short,
                                        Formatters.formatCurrency(supplierTotalDue(item, null))
                                    ),
                                    color = DangerRed,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }
                        else -> {
                            Text(
                                text = item.city.orEmpty(),
                                color = TextSecondary,
                                fontSize = 13.sp
                            )
                        }
                    }
                }
            }

            // Product rows show the name, then the EAN and subtitle only when they are non-blank,
            // then stock and price with either the barcode or, when there is no barcode, the
            // shelf.
            ModuleDataKind.PRODUCTS -> {
                Text(text = item.name.orEmpty(), fontWeight = FontWeight.SemiBold)
                // Blank codes are treated as missing, so an empty barcode falls through to the
                // shelf and an empty EAN draws no line.
                val barcode = item.barcode?.takeIf { it.isNotBlank() }
                val ean = item.ean?.takeIf { it.isNotBlank() }
                ean?.let {
                    Text(it, color = TextSecondary, fontSize = 12.sp)
                }
                if (!item.subtitle.isNullOrBlank()) {
                    Text(item.subtitle.orEmpty(), color = TextSecondary, fontSize = 11.sp)
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A missing stock or price is shown as 0 instead of being hidden.
                    Text(
                        stringResource(
                            R.string.product_list_stock_price,
                            Formatters.formatDecimal(item.stock ?: 0.0),
                            Formatters.formatCurrency(item.price ?: 0.0)
                        ),
                        fontSize = 13.sp
                    )
                    // Barcode wins over shelf. When neither is set, the right side of this row
                    // stays empty.
                    if (barcode != null) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Default.QrCode2,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = TextSecondary
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(barcode, color = TextSecondary, fontSize = 12.sp)
                        }
                    } else if (!item.shelf.isNullOrBlank()) {
                        Text(item.shelf.orEmpty(), color = TextSecondary, fontSize = 12.sp)
                    }
                }
            }

            // Service rows show the activity, or the subtitle when the activity is blank, and then
            // the price.
            ModuleDataKind.SERVICES -> {
                Text(text = item.name.orEmpty(), fontWeight = FontWeight.SemiBold)
                (
                    item.activity?.takeIf { it.isNotBlank() }
                        ?: item.subtitle?.takeIf { it.isNotBlank() }
                    )?.let {
                        Text(it, color = TextSecondary, fontSize = 12.sp)
                    }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        Formatters.formatCurrency(item.price ?: 0.0),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            // Maintenance rows show the client name, or the subtitle when there is no client name,
            // then the phone, the date with the total, and the status when it is set.
            ModuleDataKind.MAINTENANCE -> {
                Text(text = item.name.orEmpty(), fontWeight = FontWeight.SemiBold)
                val line2 = item.clientName?.takeIf { it.isNotBlank() }
                    ?: item.subtitle?.takeIf { it.isNotBlank() }
                line2?.let {
                    Text(it, color = TextSecondary, fontSize = 12.sp)
                }
                if (!item.phone.isNullOrBlank()) {
                    Text(item.phone.orEmpty(), color = TextSecondary, fontSize = 11.sp)
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(text = item.date.orEmpty(), fontSize = 13.sp)
                    Text(
                        Formatters.formatCurrency(item.total ?: 0.0),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                if (!item.status.isNullOrBlank()) {
                    Text(
                        item.status.orEmpty(),
                        color = TextSecondary,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
            }

            // Planning rows end with a status and activity row. With SpaceBetween, when only one
            // of the two is present it sits at the start.
            ModuleDataKind.PLANNINGS -> {
                Text(text = item.name.orEmpty(), fontWeight = FontWeight.SemiBold)
                if (!item.subtitle.isNullOrBlank()) {
                    Text(item.subtitle.orEmpty(), color = TextSecondary, fontSize = 12.sp)
                }
                if (!item.phone.isNullOrBlank()) {
                    Text(item.phone.orEmpty(), color = TextSecondary, fontSize = 11.sp)
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(text = item.date.orEmpty(), fontSize = 13.sp)
                    Text(
                        Formatters.formatCurrency(item.total ?: 0.0),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    if (!item.status.isNullOrBlank()) {
                        Text(item.status.orEmpty(), color = TextSecondary, fontSize = 11.sp)
                    }
                    if (!item.activity.isNullOrBlank()) {
                        Text(item.activity.orEmpty(), color = TextSecondary, fontSize = 11.sp)
                    }
                }
            }

            // All seven document kinds share one layout: the number, the client or reference, the
            // date with the total, the status and a preview hint.
            ModuleDataKind.SALES,
            ModuleDataKind.SALES_INVOICES,
            ModuleDataKind.DELIVERY_NOTES,
            ModuleDataKind.PROFORMAS,
            ModuleDataKind.PURCHASES,
            ModuleDataKind.PURCHASE_RETURNS,
            ModuleDataKind.EXPENSES,
            -> {
                // Falls back to the item's name when the invoice number is null or blank. For
                // example, invoiceNumber " " with name "V-12" shows "V-12".
                val invNo = item.invoiceNumber?.takeIf { it.isNotBlank() } ?: item.name.orEmpty()
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        invNo,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f)
                    )
                    // Scan icon for numbered documents whose kind maps to a sales hub sub-view.
                    if (invNo.isNotBlank() && kind.salesHubSubViewId() != null) {
                        Icon(
                            imageVector = Icons.Default.QrCode2,
                            contentDescription = stringResource(R.string.sales_scan_barcode),
                            modifier = Modifier.size(18.dp),
                            tint = TextSecondary
                        )
                    }
                }

                // The client name when it is non-blank, else the subtitle. When both are missing,
                // an empty Text is still drawn.
                val ref = item.clientName?.takeIf { it.isNotBlank() }
                    ?: item.subtitle.orEmpty()
                Text(ref, color = TextSecondary, fontSize = 12.sp)

                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(text = item.date.orEmpty(), fontSize = 13.sp)
                    Text(
                        Formatters.formatCurrency(item.total ?: 0.0),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }

                if (!item.status.isNullOrBlank()) {
                    Text(
                        item.status.orEmpty(),
                        color = TextSecondary,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
                // The hint appears only for rows that were given a click handler.
                if (onClick != null && kind in setOf(
                        ModuleDataKind.SALES,
                        ModuleDataKind.SALES_INVOICES,
                        ModuleDataKind.DELIVERY_NOTES,
                        ModuleDataKind.PROFORMAS,
                        ModuleDataKind.PURCHASES,
                        ModuleDataKind.PURCHASE_RETURNS,
                        ModuleDataKind.EXPENSES
                    )
                ) {
                    Text(
                        stringResource(R.string.sales_preview_hint),
                        color = TextSecondary,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
            }
        }
    }
}

// Prefers the total due reported by the API; otherwise derives the debt from the
// negative balance or from the amount total minus what was paid, whichever is larger.
private fun clientTotalDue(client: ModuleListItem, details: ClientDetailsData?): Double {
    // Loaded details are checked first, the finance summary before base info. Any non-null value,
    // zero included, is returned at once.
    details?.financeSummary?.totalDue?.let { return it }
    details?.baseInfo?.totalDue?.let { return it }
    client.totalDue?.let { return it }
    // Only the exact lowercase "negatif" balance type counts. The balance's absolute value is
    // used, so a balance of -150 gives 150.
    val negativeBalance = if (client.balanceType == "negatif") abs(client.balance ?: 0.0) else 0.0
    val fromTotals = max(0.0, (client.montantTotal ?: 0.0) - (client.totalPaid ?: 0.0))
    // For example, balance type "negatif", balance -150, total 1000 and paid 900 give
    // negativeBalance 150 and fromTotals 100, so the result is 150. With paid at 1200, fromTotals
    // is clamped to 0 instead of -200.
    return max(negativeBalance, fromTotals)
}

/**
 * Service details dialog: loaded base info wins field by field, falling back to the list item's
 * name, activity, subtitle and price. Blank text fields are hidden, while the price line is always
 * shown, as 0 when nothing is known.
 */
@Composable
private fun ServiceInfoDialog(
    service: ModuleListItem,
    details: ServiceDetailsData?,
    isLoading: Boolean,
    errorKey: String?,
    onDismiss: () -> Unit
) {
    // base stays null until details load or when they failed; every line below then uses the list
    // item's values.
    val base = details?.baseInfo
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) }
        },
        title = { Text(service.name ?: "") },
        text = {
            if (isLoading) {
                CircularProgressIndicator()
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.service_base_info), fontWeight = FontWeight.SemiBold)
                    InfoLineIfPresent(stringResource(R.string.service_name), base?.name ?: service.name ?: "")
                    InfoLineIfPresent(stringResource(R.string.service_category), base?.categoryName ?: service.activity ?: "")
                    InfoLineIfPresent(stringResource(R.string.service_description), base?.description ?: service.subtitle ?: "")
                    InfoLine(stringResource(R.string.service_price), Formatters.formatCurrency(base?.price ?: service.price ?: 0.0))
                    // An error key only adds the note below. It does not hide fields already
                    // filled from the list item.
                    if (errorKey != null) {
                        Text(stringResource(R.string.client_details_limited), color = TextSecondary, fontSize = 11.sp)
                    }
                }
            }
        }
    )
}

/**
 * Repair details grouped as client, device and job info. Client fields, description, status, date
 * and cost fall back to the list item. Device fields, fault, technician, spare part and commission
 * come only from the loaded details and stay hidden without them.
 */
@Composable
private fun RepairInfoDialog(
    repair: ModuleListItem,
    details: RepairDetailsData?,
    isLoading: Boolean,
    errorKey: String?,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.common_close))
            }
        },
        title = { Text(repair.name ?: "") },
        text = {
            if (isLoading) {
                CircularProgressIndicator()
            } else {
                val client = details?.clientInfo
                val device = details?.deviceInfo
                val repairInfo = details?.repairInfo
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Client info — show whatever we have, even if partial
                    Text(
                        stringResource(R.string.repair_client_info),
                        fontWeight = FontWeight.SemiBold
                    )
                    InfoLineIfPresent(
                        stringResource(R.string.repair_client_name),
                        client?.name ?: repair.clientName ?: ""
                    )
                    InfoLineIfPresent(
                        stringResource(R.string.repair_client_phone),
                        client?.phone ?: repair.phone ?: ""
                    )

                    // Device info — show whatever we have
                    Text(
                        stringResource(R.string.repair_device_info),
                        fontWeight = FontWeight.SemiBold
                    )
                    InfoLineIfPresent(stringResource(R.string.repair_device), device?.device ?: "")
                    InfoLineIfPresent(stringResource(R.string.repair_brand), device?.brand ?: "")
                    InfoLineIfPresent(stringResource(R.string.repair_model), device?.model ?: "")
                    InfoLineIfPresent(stringResource(R.string.repair_color), device?.color ?: "")
                    InfoLineIfPresent(stringResource(R.string.repair_imei), device?.imei ?: "")
                    InfoLineIfPresent(stringResource(R.string.repair_serial), device?.serial ?: "")

                    // Repair info — falls back to the list item's data where details are missing
                    Text(
                        stringResource(R.string.repair_job_info),
                        fontWeight = FontWeight.SemiBold
                    )
                    InfoLineIfPresent(stringResource(R.string.repair_fault), repairInfo?.fault ?: "")
                    InfoLineIfPresent(
                        stringResource(R.string.repair_description),
                        repairInfo?.description ?: repair.subtitle ?: ""
                    )
                    InfoLineIfPresent(
                        stringResource(R.string.repair_status),
                        repairInfo?.status ?: repair.status ?: ""
                    )
                    InfoLineIfPresent(
                        stringResource(R.string.repair_date_received),
                        repairInfo?.dateReceived ?: repair.date ?: ""
                    )
                    // Cost falls back to the item's total and then to 0, and is formatted before
                    // InfoLineIfPresent, so the line is hidden only when the formatted text is
                    // blank.
                    val cost = repairInfo?.estimatedCost ?: repair.total ?: 0.0
                    InfoLineIfPresent(
                        stringResource(R.string.repair_estimated_cost),
                        Formatters.formatCurrency(cost)
                    )
                    InfoLineIfPresent(
                        stringResource(R.string.repair_technician),
                        repairInfo?.technician ?: ""
                    )
                    InfoLineIfPresent(
                        stringResource(R.string.repair_spare_part),
                        repairInfo?.sparePart ?: ""
                    )
                    // A missing quantity, or one of 0 or less, hides the line. A quantity of 2 is
                    // shown as "2".
                    val partQty = repairInfo?.sparePartQuantity?.takeIf { it > 0 }
                    if (partQty != null) {
                        InfoLine(
                            stringResource(R.string.repair_spare_part_qty),
                            partQty.toString()
                        )
                    }
                    InfoLineIfPresent(
                        stringResource(R.string.repair_commission),
                        repairInfo?.commission ?: ""
                    )
                    // The commission amount follows the same rule: only values above 0.0 get a
                    // line.
                    val commissionValue = repairInfo?.commissionAmount?.takeIf { it > 0.0 }
                    if (commissionValue != null) {
                        InfoLine(
                            stringResource(R.string.repair_commission_amount),
                            Formatters.formatCurrency(commissionValue)
                        )
                    }
                    if (errorKey != null) {
                        Text(
                            stringResource(R.string.client_details_limited),
                            color = TextSecondary,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }
    )
}

/**
 * Planning details in four sections, with a back button as the only action. Name, phone, service
 * type, priority, date, status and payment amount fall back to the list item. Address,
 * registration and tax numbers, notes, time, deadline and the other payment fields come only from
 * loaded details.
 */
@Composable
private fun PlanningInfoDialog(
    planning: ModuleListItem,
    details: PlanningDetailsData?,
    isLoading: Boolean,
    errorKey: String?,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_back)) } },
        title = { Text(planning.name.orEmpty()) },
        text = {
            if (isLoading) {
                CircularProgressIndicator()
            } else {
                val client = details?.clientInfo
                val service = details?.serviceInfo
                val schedule = details?.scheduleInfo
                val payment = details?.paymentInfo
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.planning_client_info), fontWeight = FontWeight.SemiBold)
                    InfoLineIfPresent(stringResource(R.string.planning_client_name), client?.name ?: planning.clientName.orEmpty())
                    InfoLineIfPresent(stringResource(R.string.planning_client_phone), client?.phone ?: planning.phone.orEmpty())
                    InfoLineIfPresent(stringResource(R.string.planning_client_address), client?.address.orEmpty())
                    InfoLineIfPresent(stringResource(R.string.planning_client_rc), client?.rc.orEmpty())
                    InfoLineIfPresent(stringResource(R.string.planning_client_nif), client?.nif.orEmpty())
                    InfoLineIfPresent(stringResource(R.string.planning_client_nis), client?.nis.orEmpty())
                    InfoLineIfPresent(stringResource(R.string.planning_client_ai), client?.ai.orEmpty())

                    Text(stringResource(R.string.planning_service_info), fontWeight = FontWeight.SemiBold)
                    InfoLineIfPresent(stringResource(R.string.planning_service_type), service?.serviceType ?: planning.subtitle.orEmpty())
                    InfoLineIfPresent(stringResource(R.string.planning_service_description), service?.serviceDescription.orEmpty())
                    InfoLineIfPresent(stringResource(R.string.planning_notes), service?.notes.orEmpty())
                    // Priority falls back to the list item's activity field, matching how planning
                    // rows show activity beside the status.
                    InfoLineIfPresent(stringResource(R.string.planning_priority), service?.priority ?: planning.activity.orEmpty())

                    Text(stringResource(R.string.planning_schedule_info), fontWeight = FontWeight.SemiBold)
                    InfoLineIfPresent(stringResource(R.string.planning_scheduled_date), schedule?.scheduledDate ?: planning.date.orEmpty())
                    InfoLineIfPresent(stringResource(R.string.planning_scheduled_time), schedule?.scheduledTime.orEmpty())
                    InfoLineIfPresent(stringResource(R.string.planning_deadline), schedule?.deadline.orEmpty())
                    InfoLineIfPresent(stringResource(R.string.planning_status), schedule?.status ?: planning.status.orEmpty())

                    Text(stringResource(R.string.planning_payment_info), fontWeight = FontWeight.SemiBold)
                    // Revenue, payment percentage and tax rate lines appear only for values above
                    // 0. Percentages are formatDecimal output with "%" appended, so a rate of 19.0
                    // shows as formatDecimal(19.0) followed by "%".
                    payment?.revenue?.takeIf { it > 0 }?.let { InfoLine(stringResource(R.string.planning_revenue), Formatters.formatCurrency(it)) }
                    // The payment amount falls back to the list item's total and then to 0.
                    InfoLineIfPresent(stringResource(R.string.planning_payment_amount), Formatters.formatCurrency(payment?.paymentAmount ?: planning.total ?: 0.0))
                    payment?.paymentPercentage?.takeIf { it > 0 }?.let { InfoLine(stringResource(R.string.planning_payment_percentage), "${Formatters.formatDecimal(it)}%") }
                    InfoLineIfPresent(stringResource(R.string.planning_calculation_method), payment?.calculationMethod.orEmpty())
                    payment?.taxRate?.takeIf { it > 0 }?.let { InfoLine(stringResource(R.string.planning_tax_rate), "${Formatters.formatDecimal(it)}%") }
                    InfoLineIfPresent(stringResource(R.string.planning_products), payment?.productsSummary.orEmpty())
                    errorKey?.let { Text(stringResource(R.string.client_details_limited), color = TextSecondary, fontSize = 11.sp) }
                }
            }
        }
    )
}

/**
 * Product details in base, pricing and stock sections. Each field prefers the loaded details and
 * falls back to the matching field of the list item; the retail price falls back to the item's
 * price.
 */
@Composable
private fun ProductInfoDialog(
    product: ModuleListItem,
    details: ProductDetailsData?,
    isLoading: Boolean,
    errorKey: String?,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(product.name ?: "") },
        text = {
            if (isLoading) {
                CircularProgressIndicator()
            } else {
                val base = details?.baseInfo
                val pricing = details?.pricingInfo
                val stock = details?.stockInfo

                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Base info
                    Text(stringResource(R.string.product_base_info), fontWeight = FontWeight.SemiBold)
                    InfoLineIfPresent(stringResource(R.string.product_designation), base?.name ?: product.name ?: "")
                    InfoLineIfPresent(stringResource(R.string.product_barcode), base?.barcode ?: product.barcode ?: "")
                    InfoLineIfPresent(stringResource(R.string.product_ean), base?.ean ?: product.ean ?: "")
                    InfoLineIfPresent(stringResource(R.string.product_category), base?.categoryName ?: product.categoryName ?: "")
                    InfoLineIfPresent(stringResource(R.string.product_brand), base?.brandName ?: product.brandName ?: "")
                    InfoLineIfPresent(stringResource(R.string.product_supplier), base?.supplierName ?: product.supplierName ?: "")
                    InfoLineIfPresent(stringResource(R.string.product_shelf), base?.shelf ?: product.shelf ?: "")
                    InfoLineIfPresent(stringResource(R.string.product_color), base?.color ?: product.color ?: "")
                    InfoLineIfPresent(stringResource(R.string.product_size), base?.size ?: product.size ?: "")

                    // Pricing info
                    Text(stringResource(R.string.product_pricing_info), fontWeight = FontWeight.SemiBold)
                    InfoLineIfPresent(stringResource(R.string.product_purchase_price), Formatters.formatCurrency(pricing?.purchasePrice ?: product.purchasePrice ?: 0.0))
                    InfoLineIfPresent(stringResource(R.string.product_retail_price), Formatters.formatCurrency(pricing?.retailPrice ?: product.price ?: 0.0))
                    InfoLineIfPresent(stringResource(R.string.product_wholesale_price), Formatters.formatCurrency(pricing?.wholesalePrice ?: product.wholesalePrice ?: 0.0))
                    InfoLineIfPresent(stringResource(R.string.product_semi_wholesale), Formatters.formatCurrency(pricing?.semiWholesalePrice ?: product.semiWholesalePrice ?: 0.0))
                    // The tax line shows only when the resolved rate is above 0. The same fallback
                    // chain is evaluated again to get the value shown.
                    if ((pricing?.taxPercent ?: product.taxPercent ?: 0.0) > 0) {
                        InfoLine(stringResource(R.string.product_tax), Formatters.formatDecimal(pricing?.taxPercent ?: product.taxPercent ?: 0.0))
                    }

                    // Stock info
                    Text(stringResource(R.string.product_stock_info), fontWeight = FontWeight.SemiBold)
                    // Stock is always shown, as 0 when unknown.
                    InfoLine("Stock", Formatters.formatDecimal(stock?.stock ?: product.stock ?: 0.0))
                    // The alert quantity appears only when it is above 0.
                    if ((stock?.alertQuantity ?: product.alertQuantity ?: 0.0) > 0) {
                        InfoLine(stringResource(R.string.product_alert_qty), Formatters.formatDecimal(stock?.alertQuantity ?: product.alertQuantity ?: 0.0))
                    }
                    InfoLineIfPresent(stringResource(R.string.product_expiry), stock?.expiryDate ?: product.expiryDate ?: "")
                    InfoLineIfPresent(stringResource(R.string.product_batch), stock?.batchNumber ?: product.batchNumber ?: "")

                    if (errorKey != null) {
                        Text(stringResource(R.string.client_details_limited), color = TextSecondary, fontSize = 11.sp)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.common_close))
            }
        }
    )
}

/**
 * Supplier debt dialog: totals from supplierTotalPaid and supplierTotalDue, then a payment history
 * that comes only from loaded details. With no history, it shows the limited-details text when an
 * error key is set and the no-history text otherwise.
 */
@Composable
private fun SupplierPaymentsDialog(
    supplier: ModuleListItem,
    details: SupplierDetailsData?,
    isLoading: Boolean,
    errorKey: String?,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) }
        },
        title = { Text(supplier.name ?: "") },
        text = {
            if (isLoading) {
                CircularProgressIndicator()
            } else {
                // Empty until details load, or when they failed, even if the list item carries
                // totals.
                val history = details?.paymentHistory.orEmpty()
                val paid = supplierTotalPaid(supplier, details)
                val due = supplierTotalDue(supplier, details)
                // The history list takes at most 42% of the screen height
                val maxHistoryHeight = (LocalConfiguration.current.screenHeightDp * 0.42f).dp
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Paid is shown in green and due in red, both formatted from the derived
                    // totals above.
                    Text(
                        stringResource(R.string.supplier_total_paid, Formatters.formatCurrency(paid)),
                        color = SuccessGreen,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        stringResource(R.string.supplier_total_due, Formatters.formatCurrency(due)),
                        color = DangerRed,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        stringResource(R.string.supplier_payment_history),
                        fontWeight = FontWeight.SemiBold
                    )
                    if (history.isEmpty()) {
                        Text(
                            if (errorKey != null) stringResource(R.string.supplier_details_limited) else stringResource(R.string.supplier_no_payment_history),
                            color = TextSecondary
                        )
                    } else {
                        // heightIn(max) gives the nested list a finite bound, so long histories
                        // scroll inside the dialog. For example, an 800 dp screen caps it at 336
                        // dp.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = maxHistoryHeight),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // Keys join index, date and amount, and the index keeps them distinct
                            // when two payments share a date and amount. Odd indexes are shaded,
                            // so the 2nd, 4th and later even-numbered rows alternate.
                            itemsIndexed(
                                history,
                                key = { index, payment ->
                                    "${index}_${payment.date}_${payment.displayAmount()}"
                                }
                            ) { index, payment ->
                                ClientPaymentItem(payment = payment, isAlternating = index % 2 == 1)
                            }
                        }
                    }
                }
            }
        }
    )
}

// Supplier totals prefer the finance summary, then the base info, then the list item.
private fun supplierTotalPaid(
    supplier: ModuleListItem,
    details: SupplierDetailsData?,
): Double {
    // Only null falls through to the next source, so a 0.0 from the finance summary is returned as
    // it is.
    return details?.financeSummary?.totalPaid
        ?: details?.baseInfo?.totalPaid
        ?: supplier.totalPaid
        ?: 0.0
}

/**
 * Uses the same source order as supplierTotalPaid. When none of them is set, a positive balance
 * counts as due and a negative one gives 0: a balance of 250 gives 250, and -40 gives 0.
 */
private fun supplierTotalDue(
    supplier: ModuleListItem,
    details: SupplierDetailsData?,
): Double {
    return details?.financeSummary?.totalDue
        ?: details?.baseInfo?.totalDue
        ?: supplier.totalDue
        ?: maxOf(0.0, supplier.balance ?: 0.0)
}

/**
 * Draws the label on the left and the value on the right, with a blank value shown as a dash.
 * Lines that must always appear, such as stock or price, use this directly.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            color = TextSecondary,
            fontSize = 12.sp,
        )
        Text(
            text = value.ifBlank { "—" },
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Skips the whole line for blank values, so the dash from InfoLine never appears through this
 * path.
 */
@Composable
private fun InfoLineIfPresent(label: String, value: String) {
    if (value.isBlank()) return
    InfoLine(label = label, value = value)
}

/**
 * Maps a list load error key to its message; any key not listed gets the generic server message.
 */
@Composable
private fun moduleErrorMessage(key: String): String {
    return when (key) {
        "empty" -> stringResource(R.string.login_error_empty)
        "offline_only" -> stringResource(R.string.error_offline_db_missing)
        "network" -> stringResource(R.string.login_error_network)
        "api_not_deployed" -> stringResource(R.string.error_api_not_deployed)
        "offline_db_missing" -> stringResource(R.string.error_offline_db_missing)
        "offline_db_read" -> stringResource(R.string.error_offline_db_read)
        else -> stringResource(R.string.login_error_server)
    }
}

/**
 * Maps a preview error key to its message; keys not listed get the generic preview message.
 */
@Composable
private fun salesPreviewErrorMessage(key: String): String {
    return when (key) {
        "empty" -> stringResource(R.string.sales_preview_error_empty)
        "not_found" -> stringResource(R.string.sales_preview_error_not_found)
        "offline_only" -> stringResource(R.string.sales_preview_error_offline)
        else -> stringResource(R.string.sales_preview_error_generic)
    }
}

/**
 * Client contact and base info. Every field prefers the loaded details and falls back to the list
 * item, and blank results are hidden. The back button and a tap outside both call onDismiss.
 */
@Composable
private fun ClientInfoDialog(
    client: ModuleListItem,
    details: ClientDetailsData?,
    isLoading: Boolean,
    errorKey: String?,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_back)) } },
        title = { Text(client.name ?: "") },
        text = {
            if (isLoading) {
                CircularProgressIndicator()
            } else {
                // Fetched details take precedence over the fields of the list item
                val contact = details?.contactInfo
                val base = details?.baseInfo
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.client_contact_info), fontWeight = FontWeight.SemiBold)
                    InfoLineIfPresent(stringResource(R.string.client_phone), contact?.phone ?: client.phone ?: "")
                    InfoLineIfPresent(stringResource(R.string.client_phone2), contact?.phone2 ?: client.phone2 ?: "")
                    InfoLineIfPresent(stringResource(R.string.client_email), contact?.email ?: client.email ?: "")
                    InfoLineIfPresent(
                        stringResource(R.string.client_prof_email),
                        contact?.professionalEmail ?: client.professionalEmail ?: ""
                    )
                    InfoLineIfPresent(stringResource(R.string.client_address), contact?.address ?: client.address ?: "")
                    Text(stringResource(R.string.client_base_info), fontWeight = FontWeight.SemiBold)
                    InfoLineIfPresent(stringResource(R.string.client_first_name), base?.firstName ?: client.firstName ?: "")
                    InfoLineIfPresent(stringResource(R.string.client_last_name), base?.lastName ?: client.lastName ?: "")
                    InfoLineIfPresent(stringResource(R.string.client_code), base?.code ?: client.code ?: "")
                    InfoLineIfPresent(stringResource(R.string.client_activity), base?.activity ?: client.activity ?: "")
                    InfoLineIfPresent(
                        stringResource(R.string.client_representative),
                        base?.representative ?: client.representative ?: ""
                    )
                    InfoLineIfPresent(stringResource(R.string.client_city), base?.city ?: client.city ?: "")
                    InfoLineIfPresent(stringResource(R.string.client_nif), base?.nif ?: client.nif ?: "")
                    InfoLineIfPresent(stringResource(R.string.client_nis), base?.nis ?: client.nis ?: "")
                    InfoLineIfPresent(stringResource(R.string.client_ai), base?.ai ?: client.ai ?: "")
                    InfoLineIfPresent(stringResource(R.string.client_status), base?.status ?: client.status ?: "")
                    // Any error key adds the note after the fields, which still show the list-item
                    // values.
                    errorKey?.let {
                        Text(
                            text = stringResource(R.string.client_details_limited),
                            color = TextSecondary,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }
    )
}

/**
 * Client debt dialog: totals from clientTotalPaid and clientTotalDue using the loaded details,
 * then the payment history from those details only, capped in height and scrollable.
 */
@Composable
private fun ClientPaymentsDialog(
    client: ModuleListItem,
    details: ClientDetailsData?,
    isLoading: Boolean,
    errorKey: String?,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.common_close))
            }
        },
        title = { Text(client.name.orEmpty()) },
        text = {
            if (isLoading) {
                CircularProgressIndicator()
            } else {
                val payments = details?.paymentHistory.orEmpty()
                val totalPaid = clientTotalPaid(client = client, details = details)
                // With details loaded, the due amount can come from their finance summary or base
                // info. Without them, it is derived from the list item as clientTotalDue
                // describes.
                val totalDue = clientTotalDue(client = client, details = details)
                val configuration = LocalConfiguration.current
                // The history list takes at most 42% of the screen height
                val maxPaymentsHeight = (configuration.screenHeightDp * 0.42f).dp
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = stringResource(
                            R.string.client_total_paid,
                            Formatters.formatCurrency(totalPaid)
                        ),
                        color = SuccessGreen,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = stringResource(
                            R.string.client_total_due,
                            Formatters.formatCurrency(totalDue)
                        ),
                        color = DangerRed,
                        fontWeight = FontWeight.SemiBold
                    )

                    Text(
                        text = stringResource(R.string.client_payment_history),
                        fontWeight = FontWeight.SemiBold
                    )
                    // An empty history reads as limited details when an error key is set, and as
                    // no history otherwise.
                    if (payments.isEmpty()) {
                        val emptyMessage = if (errorKey != null) {
                            stringResource(R.string.client_details_limited)
                        } else {
                            stringResource(R.string.client_no_payment_history)
                        }
                        Text(
                            text = emptyMessage,
                            color = TextSecondary
                        )
                    } else {
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = maxPaymentsHeight),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            itemsIndexed(
                                items = payments,
                                key = { index, payment ->
                                    "${index}_${payment.date}_${payment.displayAmount()}"
                                }
                            ) { index, payment ->
                                ClientPaymentItem(
                                    payment = payment,
                                    isAlternating = index % 2 == 1
                                )
                            }
                        }
                    }
                }
            }
        }
    )
}

/** One row of a payment history; alternate rows are shaded so long histories stay readable. */
@Composable
private fun ClientPaymentItem(payment: ClientPaymentHistoryItem, isAlternating: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isAlternating) SurfaceGray else Color.Transparent)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the date and note column take the spare width and wrap, while the amount
        // keeps its own width at the right end.
        Column(modifier = Modifier.weight(1f)) {
            Text(payment.date.orEmpty(), fontSize = 12.sp)
            // Null and blank parts are dropped before joining. For example, reference "R-7" with
            // method null and status "" gives just "R-7"; with all three set, they are joined by "
            // · ".
            val note = listOfNotNull(payment.reference, payment.method, payment.status).filter { it.isNotBlank() }
            if (note.isNotEmpty()) Text(note.joinToString(" · "), color = TextSecondary, fontSize = 11.sp)
        }
        Text(Formatters.formatCurrency(payment.displayAmount()), fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Takes the finance summary, then base info, then the list item, then 0; only nulls fall through
 * to the next source.
 */
private fun clientTotalPaid(
    client: ModuleListItem,
    details: ClientDetailsData?
): Double {
    return details?.financeSummary?.totalPaid
        ?: details?.baseInfo?.totalPaid
        ?: client.totalPaid
        ?: 0.0
}

// Shows the supplier's contact and base information, preferring the loaded details
// and falling back to the list item's own fields.
@Composable
private fun SupplierInfoDialog(
    supplier: ModuleListItem,
    details: SupplierDetailsData?,
    isLoading: Boolean,
    errorKey: String?,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) } },
        title = { Text(supplier.name ?: "") },
        text = {
            if (isLoading) {
                CircularProgressIndicator()
            } else {
                val contact = details?.contactInfo
                val base = details?.baseInfo
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.supplier_contact_info), fontWeight = FontWeight.SemiBold)
                    InfoLineIfPresent(stringResource(R.string.supplier_phone), contact?.phone ?: supplier.phone ?: "")
                    InfoLineIfPresent(stringResource(R.string.supplier_email), contact?.email ?: supplier.email ?: "")
                    InfoLineIfPresent(stringResource(R.string.supplier_address), contact?.address ?: supplier.address ?: "")
                    Text(stringResource(R.string.supplier_base_info), fontWeight = FontWeight.SemiBold)
                    InfoLineIfPresent(stringResource(R.string.supplier_code), base?.code ?: supplier.code ?: "")
                    InfoLineIfPresent(stringResource(R.string.supplier_activity), base?.activity ?: supplier.activity ?: "")
                    InfoLineIfPresent(stringResource(R.string.supplier_nif), base?.nif ?: supplier.nif ?: "")
                    InfoLineIfPresent(stringResource(R.string.supplier_nis), base?.nis ?: supplier.nis ?: "")
                    // RC has no list-item fallback and appears only from loaded details.
                    InfoLineIfPresent(stringResource(R.string.supplier_rc), base?.rc ?: "")
                    InfoLineIfPresent(stringResource(R.string.supplier_ai), base?.ai ?: supplier.ai ?: "")
                    InfoLineIfPresent(stringResource(R.string.supplier_status), base?.status ?: supplier.status ?: "")
                    // Uses the supplier-specific limited-details text, unlike the service, product
                    // and repair dialogs, which use the client one.
                    if (errorKey != null) {
                        Text(stringResource(R.string.supplier_details_limited), color = TextSecondary, fontSize = 11.sp)
                    }
                }
            }
        }
    )
}
