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
import com.welmenix.manager26.data.api.RepairDetailsData
import com.welmenix.manager26.ui.theme.TextSecondary
import com.welmenix.manager26.util.Formatters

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
                // The single button only dismisses, the same as tapping outside the dialog.
                Text(stringResource(R.string.btn_cancel))
            }
        },
        title = { Text(repair.name ?: "") },
        text = {
            if (isLoading) {
                // While loading, only the spinner is shown, even if list-item data could already
                // fill some rows.
                CircularProgressIndicator()
            } else {
                // Details stay null while they are missing or failed, so every field reads through
                // a null-safe chain and becomes an empty string when nothing is available.
                val client = details?.clientInfo
                val device = details?.deviceInfo
                val repairInfo = details?.repairInfo
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Client info — show whatever we have, even if partial
                    Text(
                        stringResource(R.string.repair_client_info),
                        fontWeight = FontWeight.SemiBold
                    )
                    // Details take precedence, and the list item fills in only when the detail
                    // field is null.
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
                    // Device fields have no list-item fallback, so without details they are all
                    // empty.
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
                    // Cost falls back to 0.0 when neither the details nor the list item has one,
                    // so a zero amount is still formatted and passed on rather than left as an
                    // empty string.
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
                    // A quantity of zero or less is treated as absent, and the row is drawn only
                    // when a positive value exists.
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
                    // Same rule as the quantity: a commission amount of 0.0 or below shows no row.
                    val commissionValue = repairInfo?.commissionAmount?.takeIf { it > 0.0 }
                    if (commissionValue != null) {
                        InfoLine(
                            stringResource(R.string.repair_commission_amount),
                            Formatters.formatCurrency(commissionValue)
                        )
                    }
                    // Only the presence of errorKey matters here; its value is never shown, just a
                    // generic note under whatever fallback data was found.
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
