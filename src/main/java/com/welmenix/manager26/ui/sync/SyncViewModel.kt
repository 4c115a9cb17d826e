/*
 * Publishes the sync screen's state as a StateFlow and runs a full cloud sync through
 * ShopRepository. loadStatus reads the current designation and LAN IP, then the sync metadata and
 * local snapshot for that designation, and copies them into the state. It runs at creation, on
 * refreshStatus, and after each sync result. runSync sets the syncing flag, waits for the
 * repository result, reloads the status, and then records either success or the error message.
 */
package com.welmenix.manager26.ui.sync

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welmenix.manager26.data.local.SyncMetaEntity
import com.welmenix.manager26.data.repository.OfflineSyncResult
import com.welmenix.manager26.data.repository.ShopRepository
import com.welmenix.manager26.util.Formatters
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SyncViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: ShopRepository = ShopRepository(application)

    private val _uiState = MutableStateFlow(SyncUiState())
    val uiState: StateFlow<SyncUiState> = _uiState.asStateFlow()

    /**
     * init launches refreshStatus, which launches loadStatus in turn, so the status arrives
     * asynchronously after construction.
     */
    init {
        viewModelScope.launch {
            refreshStatus()
        }
    }

    fun refreshStatus() {
        viewModelScope.launch {
            loadStatus()
        }
    }

    // Updates the status fields only; the sync progress flags are left untouched.
    private suspend fun loadStatus() {
        // Only the current value of each flow is taken. A null designation becomes an empty
        // string, and the lookups below use that string as it is.
        val designation = repository.designationFlow.first().orEmpty()
        val ip = repository.lanIpFlow.first()
        val meta = repository.getSyncMeta(designation)
        val snapExists = repository.hasLocalShopSnapshot(designation)
        // The file size is read only when the snapshot exists; otherwise the 0 keeps the size
        // label null.
        val snapSize = if (snapExists) repository.snapshotFileSize(designation) else 0L
        // lanOk is reset to null on every load, and modulesCached falls back to 0 when there is no
        // metadata row.
        _uiState.value = _uiState.value.copy(
            designation = designation,
            lanIp = ip,
            lanOk = null,
            lastSyncAt = formatLastSync(meta),
            modulesCached = meta?.moduleCount ?: 0,
            hasLocalSnapshot = snapExists,
            snapshotSizeLabel = if (snapExists && snapSize > 0L) formatSizeMb(snapSize) else null,
        )
    }

    private fun formatSizeMb(bytes: Long): String {
        // This uses binary megabytes, so 2,621,440 bytes / 1,048,576 = 2.5 and shows as "2.5 MB",
        // with the decimal separator taken from the default locale.
        val mb = bytes / 1_048_576.0
        return String.format(Locale.getDefault(), "%.1f MB", mb)
    }

    fun runSync() {
        viewModelScope.launch {
            val designation = repository.designationFlow.first().orEmpty()
            // A blank designation records the "empty" error key and returns without changing the
            // syncing flag.
            if (designation.isBlank()) {
                _uiState.value = _uiState.value.copy(syncErrorKey = "empty", syncSuccess = false)
                return@launch
            }
            // A call is ignored while a sync is already in progress.
            if (_uiState.value.syncing) return@launch

            _uiState.value = _uiState.value.copy(syncing = true, syncErrorKey = null, syncSuccess = false)
            when (val result = repository.performFullCloudSync(designation)) {
                is OfflineSyncResult.Success -> {
                    // The status is reloaded before the flags change, so the new metadata and
                    // snapshot size appear together with the result.
                    loadStatus()
                    // Success also counts when no snapshot was downloaded but one is already
                    // stored locally.
                    _uiState.value = _uiState.value.copy(
                        syncing = false,
                        syncErrorKey = null,
                        syncSuccess = result.snapshotDownloaded || repository.hasLocalShopSnapshot(designation),
                    )
                }
                is OfflineSyncResult.Error -> {
                    loadStatus()
                    // The repository's error message is stored directly as the error key.
                    _uiState.value = _uiState.value.copy(
                        syncing = false,
                        syncErrorKey = result.message,
                        syncSuccess = false,
                    )
                }
            }
        }
    }

    private fun formatLastSync(meta: SyncMetaEntity?): String? {
        if (meta == null) return null
        val locale = Locale.getDefault()
        // A positive local sync time is preferred. For example, a lastLocalSyncAt of 0 falls
        // through to formatting lastCloudSync.
        if (meta.lastLocalSyncAt > 0L) {
            return Formatters.formatSyncDateTime(meta.lastLocalSyncAt, locale)
        }
        return Formatters.formatSyncDateTime(meta.lastCloudSync, locale)
    }
}
