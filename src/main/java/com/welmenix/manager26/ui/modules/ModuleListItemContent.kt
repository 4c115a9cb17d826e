/*
 * Renders one row of a lazy module list: it takes the item at the given index, picks a click
 * handler object for the current module kind, and passes it to ModuleListRow. The caller owns
 * every MutableState holder and passes them once through the constructor, so all rows hand the
 * same selection, detail, error and loading state to their handlers. Record kinds get detail
 * actions built from the detail states. Document kinds get preview actions built from the sales
 * preview states. Any other kind gets a null click handler.
 */
package com.welmenix.manager26.ui.modules

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welmenix.manager26.data.api.ClientDetailsData
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.api.PlanningDetailsData
import com.welmenix.manager26.data.api.ProductDetailsData
import com.welmenix.manager26.data.api.RepairDetailsData
import com.welmenix.manager26.data.api.ServiceDetailsData
import com.welmenix.manager26.data.api.SupplierDetailsData
import com.welmenix.manager26.data.repository.ShopRepository
import com.welmenix.manager26.data.sales.SalesDocumentPreviewData
import kotlinx.coroutines.CoroutineScope

class ModuleListItemContent(
    private val items: List<ModuleListItem>,
    private val kind: ModuleDataKind,
    private val scope: CoroutineScope,
    private val repository: ShopRepository,
    private val designation: String,
    private val selectedItem: MutableState<ModuleListItem?>,
    private val clientDetails: MutableState<ClientDetailsData?>,
    private val supplierDetails: MutableState<SupplierDetailsData?>,
    private val detailsError: MutableState<String?>,
    private val detailsLoading: MutableState<Boolean>,
    private val productDetails: MutableState<ProductDetailsData?>,
    private val serviceDetails: MutableState<ServiceDetailsData?>,
    private val repairDetails: MutableState<RepairDetailsData?>,
    private val planningDetails: MutableState<PlanningDetailsData?>,
    private val salesPreview: MutableState<SalesDocumentPreviewData?>,
    private val salesPreviewError: MutableState<String?>,
    private val salesPreviewLoading: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must fall within items; an index outside it throws IndexOutOfBoundsException.
        val item = items[index]
        // A new handler object is built on every recomposition of the row, and each one captures
        // the current item.
        val rowAction = when (kind) {
            // Plain and debt client lists share one action, and that action also receives kind.
            ModuleDataKind.CLIENTS,
            ModuleDataKind.CLIENTS_DEBTS -> ClientDetailsAction(item, kind, scope, selectedItem, clientDetails, supplierDetails, detailsError, detailsLoading, repository, designation)
            // The product, service, repair and planning actions receive more detail states the
            // further down this list they are.
            ModuleDataKind.PRODUCTS -> ProductItemClick(item, scope, selectedItem, clientDetails, supplierDetails, productDetails, serviceDetails, detailsError, detailsLoading, repository, designation)
            ModuleDataKind.SERVICES -> ServiceItemClick(item, scope, selectedItem, clientDetails, supplierDetails, productDetails, serviceDetails, repairDetails, detailsError, detailsLoading, repository, designation)
            ModuleDataKind.MAINTENANCE -> RepairItemClick(item, scope, selectedItem, clientDetails, supplierDetails, productDetails, serviceDetails, repairDetails, planningDetails, detailsError, detailsLoading, repository, designation)
            ModuleDataKind.PLANNINGS -> SelectPlanningItemAction(item, scope, selectedItem, clientDetails, supplierDetails, productDetails, serviceDetails, repairDetails, planningDetails, detailsError, detailsLoading, repository, designation)
            // Plain and debt supplier lists share one action, which also receives kind and the
            // product details state.
            ModuleDataKind.SUPPLIERS,
            ModuleDataKind.SUPPLIERS_DEBTS -> SupplierDetailsAction(item, kind, scope, selectedItem, clientDetails, supplierDetails, productDetails, detailsError, detailsLoading, repository, designation)
            // All four sales document kinds use a single preview action and the sales preview
            // states, not the detail states.
            ModuleDataKind.SALES,
            ModuleDataKind.SALES_INVOICES,
            ModuleDataKind.DELIVERY_NOTES,
            ModuleDataKind.PROFORMAS -> SalesDocumentPreviewAction(scope, salesPreview, salesPreviewError, salesPreviewLoading, repository, designation, kind, item)
            // Purchase documents and expenses write into the same sales preview states, so they
            // share one preview state with the sales kinds.
            ModuleDataKind.PURCHASES,
            ModuleDataKind.PURCHASE_RETURNS,
            ModuleDataKind.EXPENSES -> PurchaseDocumentPreviewAction(scope, salesPreview, salesPreviewError, salesPreviewLoading, repository, designation, kind, item)
            else -> null
        }
        // For any kind not matched above, onClick is null.
        ModuleListRow(kind = kind, item = item, onClick = rowAction)
    }
}
