/*
 * Drives the in-app update flow by keeping one observable UI state that a screen collects. An
 * update check runs as soon as the view model is created and can be repeated later. Its result
 * marks the update as forced, optional or absent and stores the release. Once a release is stored,
 * startDownloadAndInstall downloads the APK, verifies its checksum, reports the install and opens
 * the system installer, publishing progress and errors through the same state.
 */
package com.welmenix.manager26.ui.update

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welmenix.manager26.data.update.ApkUpdateInstaller
import com.welmenix.manager26.data.update.AppUpdateRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppUpdateViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = AppUpdateRepository(application)
    private val _uiState = MutableStateFlow(AppUpdateUiState())
    val uiState: StateFlow<AppUpdateUiState> = _uiState.asStateFlow()

    private var designation: String? = null

    /**
     * Blank or whitespace-only input is stored as null, so checks and reports get either a trimmed
     * non-empty value or null.
     */
    fun setDesignation(value: String?) {
        designation = value?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * This first check runs during construction, before any caller can reach setDesignation, so it
     * always sends a null designation.
     */
    init {
        checkForUpdate()
    }

    /**
     * With background set to true, isChecking and the previous errorMessage are left alone, so a
     * repeat check does not show a loading state.
     */
    fun checkForUpdate(background: Boolean = false) {
        viewModelScope.launch {
            if (!background) {
                _uiState.update { it.copy(isChecking = true, errorMessage = null) }
            }
            repository.checkForUpdate(designation).fold(
                onSuccess = { response ->
                    val available = response.updateRequired && response.latest != null
                    val release = if (available) response.latest else null
                    val forced = available && response.forceUpdate
                    val optional = available && !response.forceUpdate
                    _uiState.update {
                        // Example: updateRequired true, latest present and forceUpdate false gives
                        // optional true and forced false. If latest is null, both flags turn false
                        // and release is cleared. Only a forced update clears an earlier error.
                        it.copy(
                            isChecking = false,
                            isUpdateRequired = forced,
                            isOptionalUpdateAvailable = optional,
                            release = release,
                            errorMessage = if (forced) null else it.errorMessage,
                        )
                    }
                },
                onFailure = { error ->
                    // A release already known to be forced keeps the update mandatory while offline.
                    val hadRelease = _uiState.value.release != null && _uiState.value.isUpdateRequired
                    _uiState.update {
                        // Only isUpdateRequired is recomputed here, so release and
                        // isOptionalUpdateAvailable keep their values from the last successful
                        // check.
                        it.copy(
                            isChecking = false,
                            isUpdateRequired = hadRelease,
                            errorMessage = error.message ?: "network",
                        )
                    }
                },
            )
        }
    }

    fun dismissOptionalUpdate() {
        _uiState.update { it.copy(isOptionalUpdateAvailable = false) }
    }

    fun startDownloadAndInstall() {
        // Without a stored release this does nothing and publishes no error.
        val release = _uiState.value.release ?: return
        if (release.downloadUrl.isBlank()) {
            _uiState.update { it.copy(errorMessage = "missing_url") }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isDownloading = true,
                    downloadProgress = 0,
                    errorMessage = null,
                    isInstallLaunched = false,
                )
            }

            try {
                val apk = repository.apkCacheFile(release.versionCode)
                ApkUpdateInstaller.downloadApk(
                    downloadUrl = release.downloadUrl,
                    outputFile = apk,
                    onProgress = { progress ->
                        _uiState.update { state -> state.copy(downloadProgress = progress) }
                    },
                )

                // The mismatched file is deleted so the same cache path is not reused, then error
                // throws into the catch below with the message "checksum".
                if (!ApkUpdateInstaller.verifyChecksum(apk, release.checksum)) {
                    apk.delete()
                    error("checksum")
                }

                // This runs before the installer is launched, so it does not depend on the user
                // finishing the system install.
                repository.reportInstalled(
                    releaseId = release.id,
                    releaseCode = release.versionCode,
                    designation = designation,
                )

                _uiState.update {
                    it.copy(
                        isDownloading = false,
                        downloadProgress = 100,
                        isInstallLaunched = true,
                    )
                }

                // The state already says the install was launched. If this call throws, the catch
                // adds an error but leaves isInstallLaunched true and progress at 100.
                ApkUpdateInstaller.launchInstall(getApplication(), apk)
            } catch (e: Exception) {
                // Failures from the cache lookup, download, checksum, report or launch all end
                // here. downloadProgress keeps its last reported value.
                _uiState.update {
                    it.copy(
                        isDownloading = false,
                        errorMessage = e.message ?: "download",
                    )
                }
            }
        }
    }
}
