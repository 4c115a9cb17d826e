/*
 * Shows the cloud-sync status screen and lets the user start a sync, reading everything from the
 * view model's state flow. SyncScreen collects the view model's uiState, refreshes status once on
 * entry, and lays out three parts: a status card for the local snapshot, a sync button, and error
 * or success text. Button clicks call back into the view model, which publishes new state that the
 * composable then redraws. syncErrorMessage turns the error key held in that state into a
 * localized message.
 */
package com.welmenix.manager26.ui.sync

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welmenix.manager26.R
import com.welmenix.manager26.ui.components.ManagerTopBar
import com.welmenix.manager26.ui.theme.AccentBlack
import com.welmenix.manager26.ui.theme.PolarisDanger
import com.welmenix.manager26.ui.theme.SuccessGreen
import com.welmenix.manager26.ui.theme.SurfaceGray
import com.welmenix.manager26.ui.theme.TextSecondary

/**
 * contentPadding is added on top of the Scaffold's own inner padding, so callers inside another
 * scaffold can reserve extra space.
 */
@Composable
fun SyncScreen(
    onBack: () -> Unit = {},
    contentPadding: PaddingValues = PaddingValues(0.dp),
    viewModel: SyncViewModel = viewModel()
) {
    // collectAsState makes each new state emitted by the view model trigger recomposition, and the
    // delegate always reads the latest value.
    val uiState by viewModel.uiState.collectAsState()
    // Keyed on Unit, this effect runs once when the screen enters composition, not on every
    // recomposition, and runs again only if the screen leaves and re-enters.
    LaunchedEffect(Unit) { viewModel.refreshStatus() }

    Scaffold(
        topBar = {
            ManagerTopBar(
                title = stringResource(R.string.sync_title),
                onBack = onBack
            )
        },
        containerColor = SurfaceGray
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(contentPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Background is applied before the padding so the surface color fills the whole card,
            // and the two paddings stack to 28dp at the top and 16dp on the other sides.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(16.dp)
                    .padding(top = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.sync_cloud_title),
                    fontWeight = FontWeight.SemiBold
                )
                // The file name is built straight from designation, so a blank designation shows
                // as "backup_.db".
                Text(
                    text = "backup_${uiState.designation}.db",
                    modifier = Modifier.padding(top = 4.dp),
                    color = TextSecondary
                )
                // One flag chooses both the message and its color, so the text and its color
                // always agree.
                Text(
                    text = if (uiState.hasLocalSnapshot) {
                        stringResource(R.string.sync_cloud_status)
                    } else {
                        stringResource(R.string.sync_snapshot_missing)
                    },
                    modifier = Modifier.padding(top = 8.dp),
                    color = if (uiState.hasLocalSnapshot) SuccessGreen else TextSecondary
                )
                // The size line is drawn only when the view model supplies a label, and a null
                // label removes the row entirely.
                uiState.snapshotSizeLabel?.let { size ->
                    Text(
                        text = stringResource(R.string.sync_snapshot_size, size),
                        modifier = Modifier.padding(top = 4.dp),
                        color = TextSecondary
                    )
                }
                Text(
                    text = stringResource(R.string.sync_modules_cached, uiState.modulesCached),
                    modifier = Modifier.padding(top = 4.dp),
                    color = TextSecondary
                )
                // A null lastSyncAt falls back to the "never" string instead of formatting an
                // empty value.
                Text(
                    text = uiState.lastSyncAt?.let { stringResource(R.string.sync_last, it) }
                        ?: stringResource(R.string.sync_last_never),
                    modifier = Modifier.padding(top = 4.dp),
                    color = TextSecondary
                )
            }

            // A disabled button does not fire onClick, so taps are ignored while a sync is running
            // or when designation is blank.
            Button(
                onClick = { viewModel.runSync() },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                enabled = !uiState.syncing && uiState.designation.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = AccentBlack)
            ) {
                // While syncing, the 18dp spinner replaces the label, and the button keeps its
                // full width.
                if (uiState.syncing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(text = stringResource(R.string.sync_title))
                }
            }

            // The error and success texts are checked separately, so which of them shows depends
            // on how the view model sets syncErrorKey and syncSuccess.
            uiState.syncErrorKey?.let { key ->
                Text(
                    text = syncErrorMessage(key),
                    modifier = Modifier.padding(top = 8.dp),
                    color = PolarisDanger
                )
            }
            if (uiState.syncSuccess) {
                Text(
                    text = stringResource(R.string.sync_success),
                    modifier = Modifier.padding(top = 8.dp),
                    color = SuccessGreen
                )
            }
        }
    }
}

/**
 * Several keys reuse login messages, and any key not listed, for example "timeout", falls through
 * to the generic server error.
 */
@Composable
private fun syncErrorMessage(key: String): String = when (key) {
    "invalid_db" -> stringResource(R.string.sync_error_invalid_db)
    "rate_limited" -> stringResource(R.string.sync_error_rate_limited)
    "api_not_deployed" -> stringResource(R.string.error_api_not_deployed)
    "empty" -> stringResource(R.string.login_error_empty)
    "not_found" -> stringResource(R.string.login_error_not_found)
    "network" -> stringResource(R.string.login_error_network)
    else -> stringResource(R.string.login_error_server)
}
