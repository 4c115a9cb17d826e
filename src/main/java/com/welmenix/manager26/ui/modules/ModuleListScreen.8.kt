package com.welmenix.manager26.ui.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welmenix.manager26.R
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.api.SupplierDetailsData
import com.welmenix.manager26.ui.theme.DangerRed
import com.welmenix.manager26.ui.theme.SuccessGreen
import com.welmenix.manager26.ui.theme.TextSecondary
import com.welmenix.manager26.util.Formatters

@Composable
private fun SupplierPaymentsDialog(
    supplier: ModuleListItem,
    details: SupplierDetailsData?,
    isLoading: Boolean,
    errorKey: String?,
    onDismiss: () -> Unit
) {
    // Tapping outside the dialog and pressing Close both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
        },
        title = { Text(supplier.name ?: "") },
        text = {
            if (isLoading) {
                // While loading, only the spinner is shown; the totals and history wait for the
                // details.
                CircularProgressIndicator()
            } else {
                // Null details give an empty history, which leads to the empty-history message
                // below.
                val history = details?.paymentHistory.orEmpty()
                val paid = supplierTotalPaid(supplier, details)
                val due = supplierTotalDue(supplier, details)
                // The history list takes at most 42% of the screen height
                val maxHistoryHeight = (LocalConfiguration.current.screenHeightDp * 0.42f).dp
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth()
                ) {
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
                        // An empty history with an error key means the details were only partly
                        // loaded, so "limited" is shown rather than "no history".
                        Text(
                            if (errorKey != null) stringResource(R.string.supplier_details_limited) else stringResource(R.string.supplier_no_payment_history),
                            color = TextSecondary
                        )
                    } else {
                        // The height cap makes a long history scroll inside the dialog instead of
                        // growing it; a 800dp-tall screen gives a 336dp limit.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = maxHistoryHeight),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // The index is part of the key because two payments can share a date
                            // and amount, and LazyColumn requires every key to be unique.
                            itemsIndexed(
                                history,
                                key = { index, payment ->
                                    "${index}_${payment.date}_${payment.displayAmount()}"
                                }
                            ) { _, payment ->
                                paymentHistoryItem(payment)
                            }
                        }
                    }
                }
            }
        }
    )
}
