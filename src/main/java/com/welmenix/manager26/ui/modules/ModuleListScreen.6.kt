package com.welmenix.manager26.ui.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welmenix.manager26.R
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.api.PlanningDetailsData
import com.welmenix.manager26.ui.theme.TextSecondary
import com.welmenix.manager26.util.Formatters

@Composable
private fun PlanningInfoDialog(
    planning: ModuleListItem,
    details: PlanningDetailsData?,
    isLoading: Boolean,
    errorKey: String?,
    onDismiss: () -> Unit
) {
    // Both the back button and an outside tap call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(androidx.compose.ui.res.stringResource(R.string.back)) } },
        title = { Text(planning.name.orEmpty()) },
        text = {
            if (isLoading) {
                // While loading, only the spinner is shown and no fields are laid out.
                CircularProgressIndicator()
            } else {
                // When details is null, every field below falls back to the list item or to an
                // empty string.
                val client = details?.clientInfo
                val service = details?.serviceInfo
                val schedule = details?.scheduleInfo
                val payment = details?.paymentInfo
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(androidx.compose.ui.res.stringResource(R.string.planning_client_info), fontWeight = FontWeight.SemiBold)
                    // A value from the details wins over the list item, and the list item is used
                    // only when that value is null. An empty string from the details still wins.
                    InfoLineIfPresent(androidx.compose.ui.res.stringResource(R.string.planning_client_name), client?.name ?: planning.clientName.orEmpty())
                    InfoLineIfPresent(androidx.compose.ui.res.stringResource(R.string.planning_client_phone), client?.phone ?: planning.phone.orEmpty())
                    // Address, rc, nif, nis and ai have no list fallback, so they are empty
                    // without details.
                    InfoLineIfPresent(androidx.compose.ui.res.stringResource(R.string.planning_client_address), client?.address.orEmpty())
                    InfoLineIfPresent(androidx.compose.ui.res.stringResource(R.string.planning_client_rc), client?.rc.orEmpty())
                    InfoLineIfPresent(androidx.compose.ui.res.stringResource(R.string.planning_client_nif), client?.nif.orEmpty())
                    InfoLineIfPresent(androidx.compose.ui.res.stringResource(R.string.planning_client_nis), client?.nis.orEmpty())
                    InfoLineIfPresent(androidx.compose.ui.res.stringResource(R.string.planning_client_ai), client?.ai.orEmpty())

                    Text(androidx.compose.ui.res.stringResource(R.string.planning_service_info), fontWeight = FontWeight.SemiBold)
                    InfoLineIfPresent(androidx.compose.ui.res.stringResource(R.string.planning_service_type), service?.serviceType ?: planning.subtitle.orEmpty())
                    InfoLineIfPresent(androidx.compose.ui.res.stringResource(R.string.planning_service_description), service?.serviceDescription.orEmpty())
                    InfoLineIfPresent(androidx.compose.ui.res.stringResource(R.string.planning_notes), service?.notes.orEmpty())
                    InfoLineIfPresent(androidx.compose.ui.res.stringResource(R.string.planning_priority), service?.priority ?: planning.activity.orEmpty())

                    Text(androidx.compose.ui.res.stringResource(R.string.planning_schedule_info), fontWeight = FontWeight.SemiBold)
                    InfoLineIfPresent(androidx.compose.ui.res.stringResource(R.string.planning_scheduled_date), schedule?.scheduledDate ?: planning.date.orEmpty())
                    InfoLineIfPresent(androidx.compose.ui.res.stringResource(R.string.planning_scheduled_time), schedule?.scheduledTime.orEmpty())
                    InfoLineIfPresent(androidx.compose.ui.res.stringResource(R.string.planning_deadline), schedule?.deadline.orEmpty())
                    InfoLineIfPresent(androidx.compose.ui.res.stringResource(R.string.planning_status), schedule?.status ?: planning.status.orEmpty())

                    Text(androidx.compose.ui.res.stringResource(R.string.planning_payment_info), fontWeight = FontWeight.SemiBold)
                    // Null, zero and negative revenue are all skipped, so no 0 line is shown.
                    payment?.revenue?.takeIf { it > 0 }?.let { InfoLine(androidx.compose.ui.res.stringResource(R.string.planning_revenue), Formatters.formatCurrency(it)) }
                    // Falls back to the list total and then to 0.0, so a formatted amount is
                    // always passed, even when neither source has one.
                    InfoLineIfPresent(androidx.compose.ui.res.stringResource(R.string.planning_payment_amount), Formatters.formatCurrency(payment?.paymentAmount ?: planning.total ?: 0.0))
                    payment?.paymentPercentage?.takeIf { it > 0 }?.let { InfoLine(androidx.compose.ui.res.stringResource(R.string.planning_payment_percentage), "${Formatters.formatDecimal(it)}%") }
                    InfoLineIfPresent(androidx.compose.ui.res.stringResource(R.string.planning_calculation_method), payment?.calculationMethod.orEmpty())
                    payment?.taxRate?.takeIf { it > 0 }?.let { InfoLine(androidx.compose.ui.res.stringResource(R.string.planning_tax_rate), "${Formatters.formatDecimal(it)}%") }
                    InfoLineIfPresent(androidx.compose.ui.res.stringResource(R.string.planning_products), payment?.productsSummary.orEmpty())
                    // Only the presence of errorKey is used. Its value is not shown, just a
                    // generic note that the details are limited, while the fields above still show
                    // the list item's values.
                    errorKey?.let { Text(androidx.compose.ui.res.stringResource(R.string.client_details_limited), color = TextSecondary, fontSize = 11.sp) }
                }
            }
        }
    )
}
