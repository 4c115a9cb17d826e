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
import com.welmenix.manager26.ui.theme.TextSecondary

/**
 * Dialog with a client's contact and base info. Details are optional, so it still works from the
 * list item alone.
 */
@Composable
private fun ClientInfoDialog(
    client: ModuleListItem,
    details: ClientDetailsData?,
    isLoading: Boolean,
    errorKey: String?,
    onDismiss: () -> Unit
) {
    // The back button and dismissing from outside both call onDismiss, so there is no separate
    // confirm action.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.back)) } },
        title = { Text(client.name ?: "") },
        text = {
            if (isLoading) {
                // While loading, the spinner replaces the whole body, so neither the fallback
                // values nor the limited-details note appear.
                CircularProgressIndicator()
            } else {
                // Fetched details take precedence over the fields of the list item
                val contact = details?.contactInfo
                val base = details?.baseInfo
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.client_contact_info), fontWeight = FontWeight.SemiBold)
                    // The elvis operator falls back only on null. An empty string from the details
                    // still wins over the list item's value.
                    InfoLineIfPresent(stringResource(R.string.client_phone), contact?.phone ?: client.phone ?: "")
                    InfoLineIfPresent(stringResource(R.string.client_phone2), contact?.phone2 ?: client.phone2 ?: "")
                    InfoLineIfPresent(stringResource(R.string.client_email), contact?.email ?: client.email ?: "")
                    InfoLineIfPresent(
                        stringResource(R.string.client_prof_email),
                        contact?.professionalEmail ?: client.professionalEmail ?: ""
                    )
                    InfoLineIfPresent(stringResource(R.string.client_address), contact?.address ?: client.address ?: "")
                    // Section headings always render, even when every line beneath them gets an
                    // empty value.
                    Text(stringResource(R.string.client_base_info), fontWeight = FontWeight.SemiBold)
                    InfoLineIfPresent(stringResource(R.string.client_first_name), base?.firstName ?: client.firstName ?: "")
                    InfoLineIfPresent(stringResource(R.string.client_last_name), base?.lastName ?: client.lastName ?: "")
                    InfoLineIfPresent(stringResource(R.string.client_code), base?.code ?: client.code ?: "")
                    InfoLineIfPresent(stringResource(R.string.client_activity), base?.activity ?: client.activity ?: "")
                    InfoLineIfPresent(
                        stringResource(R.string.client_representative),
                        base?.representative ?: client.representative ?: ""
                    )
                    InfoLineIfPresent(stringResource(R.string.client_city), base?.city ?: client.city ?: "")
                    InfoLineIfPresent(stringResource(R.string.client_nif), base?.nif ?: client.nif ?: "")
                    InfoLineIfPresent(stringResource(R.string.client_nis), base?.nis ?: client.nis ?: "")
                    InfoLineIfPresent(stringResource(R.string.client_ai), base?.ai ?: client.ai ?: "")
                    InfoLineIfPresent(stringResource(R.string.client_status), base?.status ?: client.status ?: "")
                    // Only the presence of errorKey matters; its value is never shown. The lines
                    // above still show list item values when details are null.
                    errorKey?.let {
                        Text(
                            text = stringResource(R.string.client_details_limited),
                            color = TextSecondary,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }
    )
}
