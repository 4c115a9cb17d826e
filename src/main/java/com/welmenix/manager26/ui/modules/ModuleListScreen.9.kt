package com.welmenix.manager26.ui.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.welmenix.manager26.R
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.api.SupplierDetailsData
import com.welmenix.manager26.ui.theme.TextSecondary

// Supplier totals prefer the finance summary, then the base info, then the list item.
private fun supplierTotalPaid(
    supplier: ModuleListItem,
    details: SupplierDetailsData?,
): Double {
    // The first non-null source wins, so a 0.0 in the finance summary is kept rather than skipped.
    // If all sources are null, the result is 0.0.
    return details?.financeSummary?.totalPaid
        ?: details?.baseInfo?.totalPaid
        ?: supplier.totalPaid
        ?: 0.0
}

private fun supplierTotalDue(
    supplier: ModuleListItem,
    details: SupplierDetailsData?,
): Double {
    // With no total due from any source, a positive balance stands in for it and a negative
    // balance is clamped to zero. For example, a balance of 120.0 gives 120.0, and -50.0 gives
    // 0.0.
    return details?.financeSummary?.totalDue
        ?: details?.baseInfo?.totalDue
        ?: supplier.totalDue
        ?: maxOf(0.0, supplier.balance ?: 0.0)
}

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

@Composable
private fun InfoLineIfPresent(label: String, value: String) {
    // A blank value drops the whole row here, unlike InfoLine, which shows a dash.
    if (value.isBlank()) return
    InfoLine(label = label, value = value)
}

/**
 * This must be composable because stringResource only works inside composition.
 */
@Composable
private fun moduleErrorMessage(key: String): String {
    // "offline_only" and "offline_db_missing" share one message. Any unknown key falls back to the
    // server error.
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

@Composable
private fun salesPreviewErrorMessage(key: String): String {
    return when (key) {
        "empty" -> stringResource(R.string.sales_preview_error_empty)
        "not_found" -> stringResource(R.string.sales_preview_error_not_found)
        "offline_only" -> stringResource(R.string.sales_preview_error_offline)
        else -> stringResource(R.string.sales_preview_error_generic)
    }
}
