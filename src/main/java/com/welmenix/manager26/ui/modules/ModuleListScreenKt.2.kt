package com.welmenix.manager26.ui.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welmenix.manager26.R
import com.welmenix.manager26.data.api.ClientDetailsData
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.ui.theme.DangerRed
import com.welmenix.manager26.ui.theme.SuccessGreen
import com.welmenix.manager26.ui.theme.TextSecondary
import com.welmenix.manager26.util.Formatters

@Composable
private fun ClientPaymentsDialog(
    client: ModuleListItem,
    details: ClientDetailsData?,
    isLoading: Boolean,
    errorKey: String?,
    onDismiss: () -> Unit
) {
    // Both the button and an outside tap call onDismiss, so neither path does anything else.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        },
        title = { Text(client.name.orEmpty()) },
        text = {
            if (isLoading) {
                // While loading, only the spinner is shown, so no partial totals appear.
                CircularProgressIndicator()
            } else {
                val payments = details?.paymentHistory.orEmpty()
                val totalPaid = clientTotalPaid(client = client, details = details)
                val totalDue = clientTotalDue(client = client, details = details)
                // On a screen 800dp tall, the history is capped at 800 × 0.42 = 336dp.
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
                    if (payments.isEmpty()) {
                        // An empty list with an errorKey means the details did not load. The
                        // message says the data is limited instead of claiming there are no
                        // payments.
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
                        // The height cap keeps the totals and header visible above a long history,
                        // which scrolls inside its own bounds.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = maxPaymentsHeight),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // The index is part of the key because two payments can share a date
                            // and amount, and LazyColumn requires unique keys. Without the index,
                            // duplicates would fail at runtime.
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

private fun clientTotalPaid(
    client: ModuleListItem,
    details: ClientDetailsData?
): Double {
    // Takes the first non-null source: the finance summary, then the base info, then the list
    // row's own total, and finally 0.0. While details is null the list row's total is used.
    return details?.financeSummary?.totalPaid
        ?: details?.baseInfo?.totalPaid
        ?: client.totalPaid
        ?: 0.0
}
