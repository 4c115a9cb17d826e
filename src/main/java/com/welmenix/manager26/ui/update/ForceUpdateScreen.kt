/*
 * Decides what the app shows from the state in AppUpdateViewModel. ForceUpdateGate reads uiState
 * as Compose state and picks one of three views, so each new emission can change the choice. When
 * an update is required, it passes the same view model and state to ForceUpdateScreen. That screen
 * renders the version, changelog, error and download progress, and its two buttons call back into
 * the view model. These composables only read state and call view model methods; apart from a
 * scroll position they keep no state of their own.
 */
package com.welmenix.manager26.ui.update

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welmenix.manager26.R
import com.welmenix.manager26.ui.theme.AccentBlack
import com.welmenix.manager26.ui.theme.PolarisDanger
import com.welmenix.manager26.ui.theme.SurfaceGray
import com.welmenix.manager26.ui.theme.TextSecondary

/**
 * Shows a loading screen while the update check runs, a blocking update screen when an
 * update is required, and otherwise the [content] with an optional-update dialog on top.
 */
@Composable
fun ForceUpdateGate(
    viewModel: AppUpdateViewModel,
    content: @Composable () -> Unit,
) {
    // collectAsState subscribes to uiState and recomposes the gate on every new state; the `by`
    // delegate reads its current value.
    val state by viewModel.uiState.collectAsState()

    // The checking branch is tested first, so while a check is running the loading screen replaces
    // both the blocking screen and the content, even if isUpdateRequired is also true.
    when {
        state.isChecking -> {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(SurfaceGray),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(color = AccentBlack)
                Text(
                    stringResource(R.string.app_update_checking),
                    modifier = Modifier.padding(top = 16.dp),
                    fontSize = 14.sp,
                    color = TextSecondary,
                )
            }
        }
        state.isUpdateRequired -> {
            ForceUpdateScreen(viewModel = viewModel, state = state)
        }
        else -> {
            // The dialog needs both the flag and a release, because its text uses the release
            // version. The `!!` below relies on this check, since a delegated property such as
            // state cannot be smart cast.
            if (state.isOptionalUpdateAvailable && state.release != null) {
                val r = state.release!!
                // The dialog comes before content() in the same branch, so it is drawn over the
                // content rather than replacing it. Tapping outside it and pressing the later
                // button both call dismissOptionalUpdate.
                AlertDialog(
                    onDismissRequest = { viewModel.dismissOptionalUpdate() },
                    title = { Text(stringResource(R.string.app_update_optional_title)) },
                    text = {
                        Text(
                            stringResource(
                                R.string.app_update_optional_subtitle,
                                r.version,
                            ),
                        )
                    },
                    confirmButton = {
                        Button(onClick = { viewModel.startDownloadAndInstall() }) {
                            Text(stringResource(R.string.app_update_download_action))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { viewModel.dismissOptionalUpdate() }) {
                            Text(stringResource(R.string.app_update_later))
                        }
                    },
                )
            }
            // content is composed only in this branch, so the app's own UI never appears while
            // checking or while an update is required.
            content()
        }
    }
}

/**
 * Blocking screen for a required update; it offers no way out except downloading or checking
 * again.
 */
@Composable
fun ForceUpdateScreen(
    viewModel: AppUpdateViewModel,
    state: AppUpdateUiState,
) {
    // An enabled BackHandler with an empty body consumes the back gesture, so back cannot leave
    // this screen.
    BackHandler(enabled = true) { /* block back */ }

    // release may be null; the subtitle then shows a dash and the download button stays disabled.
    val release = state.release

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SurfaceGray)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.app_update_required_title),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            color = AccentBlack,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.app_update_required_subtitle, release?.version ?: "—"),
            fontSize = 14.sp,
            color = TextSecondary,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))

        // takeIf turns a blank changelog into null, so empty or whitespace-only text hides the
        // whole box and its spacer instead of showing a bare title.
        val changelog = release?.changelog?.takeIf { it.isNotBlank() }
        if (changelog != null) {
            // heightIn caps the box at 220dp, and verticalScroll lets longer changelogs scroll
            // inside it rather than pushing the buttons off screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 220.dp)
                    .verticalScroll(rememberScrollState())
                    .background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.medium)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(R.string.app_update_changelog_title),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = TextSecondary,
                )
                Spacer(Modifier.height(8.dp))
                // Each non-blank line becomes one bullet; "Fix crash\n\nNew icon" gives two
                // bullets, and the empty middle line is skipped.
                changelog.split('\n').forEach { line ->
                    if (line.isNotBlank()) {
                        Text(
                            "• $line",
                            fontSize = 13.sp,
                            modifier = Modifier.padding(bottom = 4.dp),
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        // The raw error key is not shown; it is mapped to a localized message.
        state.errorMessage?.let { err ->
            Text(
                text = appUpdateErrorMessage(err),
                fontSize = 13.sp,
                color = PolarisDanger,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(bottom = 12.dp),
            )
        }

        if (state.isDownloading) {
            // downloadProgress is read as a 0–100 percentage. Dividing by 100f gives the 0–1
            // fraction the indicator takes, so 45 becomes 0.45, while the text below shows 45
            // unchanged.
            LinearProgressIndicator(
                progress = { state.downloadProgress / 100f },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp),
            )
            Text(
                stringResource(R.string.app_update_downloading, state.downloadProgress),
                fontSize = 12.sp,
                color = TextSecondary,
                modifier = Modifier.padding(top = 8.dp),
            )
            Spacer(Modifier.height(16.dp))
        }

        // enabled also requires a release, and onClick repeats the isDownloading check, so a
        // download cannot start twice or without release data.
        Button(
            onClick = { if (!state.isDownloading) viewModel.startDownloadAndInstall() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isDownloading && release != null,
            colors = ButtonDefaults.buttonColors(containerColor = AccentBlack),
        ) {
            Text(stringResource(R.string.app_update_download_action))
        }

        Spacer(Modifier.height(12.dp))
        // Disabled while downloading, so a new check cannot start mid-download.
        Button(
            onClick = { viewModel.checkForUpdate() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isDownloading,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = AccentBlack,
            ),
        ) {
            Text(stringResource(R.string.app_update_retry_check))
        }
    }
}

@Composable
private fun appUpdateErrorMessage(key: String): String {
    return when (key) {
        "missing_url" -> stringResource(R.string.app_update_error_missing_url)
        "checksum" -> stringResource(R.string.app_update_error_checksum)
        "network", "Unable to resolve host" -> stringResource(R.string.app_update_error_network)
        else -> stringResource(R.string.app_update_error_generic)
    }
}
