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
import com.welmenix.manager26.data.api.ClientDetailsData
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.api.ServiceDetailsData
import com.welmenix.manager26.ui.theme.TextSecondary
import com.welmenix.manager26.util.Formatters
import kotlin.math.abs
import kotlin.math.max

// Prefers the total due reported by the API; otherwise derives the debt from the
// negative balance or from the amount total minus what was paid, whichever is larger.
private fun clientTotalDue(client: ModuleListItem, details: ClientDetailsData?): Double {
    // The first non-null figure wins, even a zero: finance summary, then base info, then the list
    // item. Derivation runs only when all three are missing.
    details?.financeSummary?.totalDue?.let { return it }
    details?.baseInfo?.totalDue?.let { return it }
    client.totalDue?.let { return it }
    // Only a balance typed "negatif" counts as debt, e.g. a balance of -150.0 gives 150.0.
    val negativeBalance = if (client.balanceType == "negatif") abs(client.balance ?: 0.0) else 0.0
    // Clamped at zero so overpayment yields no debt, e.g. 500.0 total and 200.0 paid gives 300.0.
    val fromTotals = max(0.0, (client.montantTotal ?: 0.0) - (client.totalPaid ?: 0.0))
    // With both examples above, the result is 300.0.
    return max(negativeBalance, fromTotals)
}

@Composable
private fun ServiceInfoDialog(
    service: ModuleListItem,
    details: ServiceDetailsData?,
    isLoading: Boolean,
    errorKey: String?,
    onDismiss: () -> Unit
) {
    val base = details?.baseInfo
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
        },
        title = { Text(service.name ?: "") },
        text = {
            if (isLoading) {
                CircularProgressIndicator()
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.service_base_info), fontWeight = FontWeight.SemiBold)
                    // Detail fields take precedence, and list-item fields fill in when details are
                    // null.
                    InfoLineIfPresent(stringResource(R.string.service_name), base?.name ?: service.name ?: "")
                    InfoLineIfPresent(stringResource(R.string.service_category), base?.categoryName ?: service.activity ?: "")
                    InfoLineIfPresent(stringResource(R.string.service_description), base?.description ?: service.subtitle ?: "")
                    InfoLine(stringResource(R.string.service_price), Formatters.formatCurrency(base?.price ?: service.price ?: 0.0))
                    // An error key keeps the fallback values on screen and only adds a note that
                    // details are limited.
                    if (errorKey != null) {
                        Text(stringResource(R.string.client_details_limited), color = TextSecondary, fontSize = 11.sp)
                    }
                }
            }
        }
    )
}
