package com.welmenix.manager26.ui.update

import com.welmenix.manager26.data.api.AppUpdateRelease

/**
 * Defaults to checking true, so a fresh state reads as a check in progress.
 */
data class AppUpdateUiState(
    val checking: Boolean = true,
    val blocking: Boolean = false,
    val optionalUpdate: Boolean = false,
    val release: AppUpdateRelease? = null,
    val downloadProgress: Int = 0,
    val downloading: Boolean = false,
    val readyToInstall: Boolean = false,
    val errorMessage: String? = null,
)
