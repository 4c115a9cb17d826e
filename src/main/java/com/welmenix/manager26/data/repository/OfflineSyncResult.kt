/*
 * Offline sync outcome: lastSync may be null, and the snapshot fields default to not downloaded
 * and zero bytes.
 */
package com.welmenix.manager26.data.repository

sealed class OfflineSyncResult {
    data class Success(
        val lastSync: String?,
        val moduleCount: Int,
        val snapshotDownloaded: Boolean = false,
        val snapshotSizeBytes: Long = 0L,
    ) : OfflineSyncResult()

    data class Error(val message: String) : OfflineSyncResult()
}
