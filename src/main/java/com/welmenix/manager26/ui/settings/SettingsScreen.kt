/*
 * Renders a settings screen that is driven entirely by SettingsViewModel's uiState, so every
 * highlight, message and enabled flag is recomputed from that state on each recomposition.
 * Language buttons call updateLanguage, the save button calls save with the caller's
 * onLocaleChanged callback, and the sync button calls runCloudSync. The read-only designation
 * field both displays a value from state and decides whether sync can be started.
 */
package com.welmenix.manager26.ui.settings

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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
 * The viewModel parameter defaults to the instance scoped to the nearest ViewModelStoreOwner, and
 * a caller may pass its own. onLocaleChanged is never invoked here directly; it is only handed to
 * save.
 */
@Composable
fun SettingsScreen(
    onLocaleChanged: () -> Unit,
    onBack: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    viewModel: SettingsViewModel = viewModel(),
) {
    // collectAsState subscribes to uiState while this composable is in composition, and each new
    // value triggers a recomposition that rebuilds the UI below.
    val state by viewModel.uiState.collectAsState()

    // The content column applies the Scaffold's inner padding first, then the caller's
    // contentPadding, then a fixed 16dp. This keeps content clear of the top bar and of any outer
    // chrome.
    Scaffold(
        topBar = {
            ManagerTopBar(
                title = stringResource(R.string.settings_title),
                onBack = onBack,
            )
        },
        containerColor = SurfaceGray,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(contentPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = stringResource(R.string.settings_language))

            // Each pair links a language code to its label resource, and list order is button
            // order. The selected button is the one whose code equals state.language. For example,
            // with "en" only the English button gets solid AccentBlack and the other two are drawn
            // at 0.5 alpha; a code outside this list leaves all three dimmed.
            val languages = listOf(
                "fr" to R.string.lang_fr,
                "en" to R.string.lang_en,
                "ar" to R.string.lang_ar,
            )
            // A tap only calls updateLanguage with the code. Saving and onLocaleChanged are
            // triggered separately by the save button.
            languages.forEach { (code, labelRes) ->
                Button(
                    onClick = { viewModel.updateLanguage(code) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (state.language == code) AccentBlack else AccentBlack.copy(alpha = 0.5f),
                    ),
                ) {
                    Text(text = stringResource(labelRes))
                }
            }

            // The empty onValueChange together with readOnly means the field shows
            // state.designation but the user cannot change it here.
            OutlinedTextField(
                value = state.designation,
                onValueChange = {},
                readOnly = true,
                label = { Text(stringResource(R.string.settings_cloud_designation)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
            )

            // The save call receives onLocaleChanged, so any locale-change reaction depends on how
            // save invokes it.
            Button(
                onClick = { viewModel.save(onLocaleChanged) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AccentBlack),
            ) {
                Text(text = stringResource(R.string.settings_save))
            }

            // The confirmation stays visible for as long as state.saved remains true.
            if (state.saved) {
                Text(
                    text = stringResource(R.string.settings_saved),
                    color = SuccessGreen,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }

            // Manual sync section.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp)
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.settings_sync_title),
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = stringResource(R.string.settings_sync_desc),
                    modifier = Modifier.padding(top = 6.dp),
                    color = TextSecondary,
                )
                // The button is enabled only when no sync is running and the designation has
                // non-whitespace text. A designation of "   " keeps it disabled, and disabling it
                // during a sync blocks a second concurrent runCloudSync call.
                Button(
                    onClick = { viewModel.runCloudSync() },
                    enabled = !state.syncing && state.designation.isNotBlank(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AccentBlack),
                ) {
                    // While a sync runs, a small white spinner replaces the label on the button.
                    if (state.syncing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = Color.White,
                        )
                    } else {
                        Text(text = stringResource(R.string.settings_sync_run))
                    }
                }
                // syncDone and syncErrorKey are checked independently, so both messages appear
                // together if both are set.
                if (state.syncDone) {
                    Text(
                        text = stringResource(R.string.settings_sync_done),
                        color = SuccessGreen,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                // The error key maps to a localized message, and any unrecognized key falls back
                // to the generic server error. A null key shows nothing.
                state.syncErrorKey?.let { key ->
                    val msg = when (key) {
                        "empty" -> stringResource(R.string.login_error_empty)
                        "not_found" -> stringResource(R.string.login_error_not_found)
                        "network" -> stringResource(R.string.login_error_network)
                        "api_not_deployed" -> stringResource(R.string.error_api_not_deployed)
                        else -> stringResource(R.string.login_error_server)
                    }
                    Text(
                        text = msg,
                        color = PolarisDanger,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        }
    }
}
