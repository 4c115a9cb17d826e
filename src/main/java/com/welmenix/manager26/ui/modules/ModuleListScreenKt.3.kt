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
import com.welmenix.manager26.data.api.SupplierDetailsData
import com.welmenix.manager26.ui.theme.TextSecondary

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
    // Both the close button and an outside dismissal call the same onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.supplier_details_close)) } },
        title = { Text(supplier.name ?: "") },
        text = {
            if (isLoading) {
                // While loading, only the spinner shows, even if earlier details are present.
                CircularProgressIndicator()
            } else {
                val contact = details?.contactInfo
                val base = details?.baseInfo
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.supplier_contact_info), fontWeight = FontWeight.SemiBold)
                    // Each line takes the details value, then the list item's, then an empty
                    // string. Only null falls through, so an empty string in details still wins
                    // over the list item.
                    InfoLineIfPresent(stringResource(R.string.supplier_phone), contact?.phone ?: supplier.phone ?: "")
                    InfoLineIfPresent(stringResource(R.string.supplier_email), contact?.email ?: supplier.email ?: "")
                    InfoLineIfPresent(stringResource(R.string.supplier_address), contact?.address ?: supplier.address ?: "")
                    Text(stringResource(R.string.supplier_base_info), fontWeight = FontWeight.SemiBold)
                    InfoLineIfPresent(stringResource(R.string.supplier_code), base?.code ?: supplier.code ?: "")
                    InfoLineIfPresent(stringResource(R.string.supplier_activity), base?.activity ?: supplier.activity ?: "")
                    InfoLineIfPresent(stringResource(R.string.supplier_nif), base?.nif ?: supplier.nif ?: "")
                    InfoLineIfPresent(stringResource(R.string.supplier_nis), base?.nis ?: supplier.nis ?: "")
                    // Unlike the other fields, this one has no fallback on the list item, so it
                    // stays empty until details have loaded.
                    InfoLineIfPresent(stringResource(R.string.supplier_rc), base?.rc ?: "")
                    InfoLineIfPresent(stringResource(R.string.supplier_ai), base?.ai ?: supplier.ai ?: "")
                    InfoLineIfPresent(stringResource(R.string.supplier_status), base?.status ?: supplier.status ?: "")
                    // Only the presence of errorKey matters here; its value is never shown, and
                    // the fields above still render from the list item.
                    if (errorKey != null) {
                        Text(stringResource(R.string.supplier_details_limited), color = TextSecondary, fontSize = 11.sp)
                    }
                }
            }
        }
    )
}
