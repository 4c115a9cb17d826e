package com.welmenix.manager26.ui.update

import com.welmenix.manager26.data.api.AppUpdateRelease

/**
 * Defaults to isChecking true, so a fresh state reads as a check in progress.
 */
data class AppUpdateUiState(
    val isChecking: Boolean = true,
    val isUpdateRequired: Boolean = false,
    val isOptionalUpdateAvailable: Boolean = false,
    val release: AppUpdateRelease? = null,
    val downloadProgress: Int = 0,
    val isDownloading: Boolean = false,
    val isInstallLaunched: Boolean = false,
    val errorMessage: String? = null,
)
