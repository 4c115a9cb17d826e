package com.welmenix.manager26.ui.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welmenix.manager26.R
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.api.ProductDetailsData
import com.welmenix.manager26.ui.theme.TextSecondary
import com.welmenix.manager26.util.Formatters

/**
 * Shows one product's details. Each field prefers the fetched details and falls back to the list
 * item, so the dialog still works when details is null.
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
                // While loading, only the spinner shows and no list-item data is rendered.
                CircularProgressIndicator()
            } else {
                val base = details?.baseInfo
                val pricing = details?.pricingInfo
                val stock = details?.stockInfo

                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Base info
                    Text(stringResource(R.string.product_base_info), fontWeight = FontWeight.SemiBold)
                    // Precedence is details, then list item, then an empty string when neither has
                    // a value.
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
                    // A missing price becomes 0.0, so an absent price looks the same as a real
                    // zero price.
                    InfoLineIfPresent(stringResource(R.string.product_purchase_price), Formatters.formatCurrency(pricing?.purchasePrice ?: product.purchasePrice ?: 0.0))
                    // On the list item the retail price is held in price, not retailPrice.
                    InfoLineIfPresent(stringResource(R.string.product_retail_price), Formatters.formatCurrency(pricing?.retailPrice ?: product.price ?: 0.0))
                    InfoLineIfPresent(stringResource(R.string.product_wholesale_price), Formatters.formatCurrency(pricing?.wholesalePrice ?: product.wholesalePrice ?: 0.0))
                    InfoLineIfPresent(stringResource(R.string.product_semi_wholesale), Formatters.formatCurrency(pricing?.semiWholesalePrice ?: product.semiWholesalePrice ?: 0.0))
                    // Zero, negative or missing tax hides the line. The same fallback chain is
                    // repeated for the value.
                    if ((pricing?.taxPercent ?: product.taxPercent ?: 0.0) > 0) {
                        InfoLine(stringResource(R.string.product_tax), Formatters.formatDecimal(pricing?.taxPercent ?: product.taxPercent ?: 0.0))
                    }

                    // Stock info
                    Text(stringResource(R.string.product_stock_info), fontWeight = FontWeight.SemiBold)
                    // Stock is always listed, even at 0.0, unlike the alert quantity below.
                    InfoLine("Stock", Formatters.formatDecimal(stock?.stock ?: product.stock ?: 0.0))
                    if ((stock?.alertQuantity ?: product.alertQuantity ?: 0.0) > 0) {
                        InfoLine(stringResource(R.string.product_alert_qty), Formatters.formatDecimal(stock?.alertQuantity ?: product.alertQuantity ?: 0.0))
                    }
                    InfoLineIfPresent(stringResource(R.string.product_expiry), stock?.expiryDate ?: product.expiryDate ?: "")
                    InfoLineIfPresent(stringResource(R.string.product_batch), stock?.batchNumber ?: product.batchNumber ?: "")

                    // Only whether errorKey is set matters here, and its text is not shown. The
                    // note warns that the fields may come only from the list item.
                    if (errorKey != null) {
                        Text(stringResource(R.string.client_details_limited), color = TextSecondary, fontSize = 11.sp)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.client_close))
            }
        }
    )
}
