package com.welmenix.manager26.ui.modules

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welmenix.manager26.R
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.ui.theme.DangerRed
import com.welmenix.manager26.ui.theme.SuccessGreen
import com.welmenix.manager26.ui.theme.TextSecondary
import com.welmenix.manager26.util.Formatters

// Draws one module list entry, choosing its layout by module kind.
@Composable
fun ModuleListRow(kind: ModuleDataKind, item: ModuleListItem, onClick: (() -> Unit)? = null) {
    // Background and clickable come before padding, so both the surface colour and the touch area
    // include the 14dp inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(14.dp)
    ) {
        when (kind) {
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
                    // The phone occupies the left cell for every kind in this group, even when it
                    // is empty, so the right-hand details stay right-aligned.
                    Text(text = item.phone.orEmpty(), fontSize = 13.sp)
                    // The outer branch admits only four kinds, so the else here is reached only by
                    // CLIENTS, which show the city.
                    when (kind) {
                        ModuleDataKind.CLIENTS_DEBTS -> {
                            Column(horizontalAlignment = Alignment.End) {
                                Text(
                                    stringResource(
                                        R.string.client_list_paid_short,
                                        Formatters.formatCurrency(item.totalPaid ?: 0.0)
                                    ),
                                    color = SuccessGreen,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                                // The due amount comes from clientTotalDue, not from a field on
                                // the item. The paid amount above falls back to 0.0, so a missing
                                // value reads as zero currency rather than a blank.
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
                                // The supplier due amount likewise comes from supplierTotalDue. It
                                // is shown in red beneath the green paid amount.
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

            ModuleDataKind.PRODUCTS -> {
                Text(text = item.name.orEmpty(), fontWeight = FontWeight.SemiBold)
                // Blank codes count as missing, so whitespace-only values never draw an empty line
                // or an icon with no text.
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
                    // A missing stock or price is shown as a formatted zero, so this line always
                    // appears.
                    Text(
                        stringResource(
                            R.string.product_list_stock_price,
                            Formatters.formatDecimal(item.stock ?: 0.0),
                            Formatters.formatCurrency(item.price ?: 0.0)
                        ),
                        fontSize = 13.sp
                    )
                    // The barcode and the shelf share the right-hand slot, and the barcode wins.
                    // The shelf is shown only when there is no usable barcode.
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
                    // This row has a single child, so SpaceBetween leaves the price at the start.
                    Text(
                        Formatters.formatCurrency(item.price ?: 0.0),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            ModuleDataKind.MAINTENANCE -> {
                Text(text = item.name.orEmpty(), fontWeight = FontWeight.SemiBold)
                // The client name takes priority over the subtitle for the second line, and blank
                // values fall through to the next choice.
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
                    // The date string is shown as received, with no formatting. A null date gives
                    // an empty left cell while the total stays right-aligned.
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
                // Status and activity share one row. When only one is present, SpaceBetween places
                // it at the start rather than at the right.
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

            ModuleDataKind.SALES,
            ModuleDataKind.SALES_INVOICES,
            ModuleDataKind.DELIVERY_NOTES,
            ModuleDataKind.PROFORMAS,
            ModuleDataKind.PURCHASES,
            ModuleDataKind.PURCHASE_RETURNS,
            ModuleDataKind.EXPENSES,
            -> {
                // The invoice number is used first, then the name. This can still be empty, and an
                // empty value also hides the scan icon below.
                val invNo = item.invoiceNumber?.takeIf { it.isNotBlank() } ?: item.name.orEmpty()
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight makes the number take the remaining width, which keeps the scan
                    // icon pinned to the right edge even for long numbers.
                    Text(
                        invNo,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f)
                    )
                    // Scan icon for numbered documents whose kind maps to a sales hub sub-view.
                    if (invNo.isNotBlank() && salesHubSubViewId(kind) != null) {
                        Icon(
                            imageVector = Icons.Default.QrCode2,
                            contentDescription = stringResource(R.string.sales_scan_barcode),
                            modifier = Modifier.size(18.dp),
                            tint = TextSecondary
                        )
                    }
                }

                // Unlike the optional lines in other branches, this reference line is always
                // drawn, even when both sources are empty.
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
                // Every kind that reaches this branch is in this set, so the preview hint appears
                // exactly when an onClick callback is supplied.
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
