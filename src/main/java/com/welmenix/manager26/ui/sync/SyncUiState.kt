/*
 * Holds the sync screen's state, with defaults that describe an empty, idle screen before any
 * status is loaded.
 */
package com.welmenix.manager26.ui.sync

data class SyncUiState(
    val designation: String = "",
    val lanIp: String = "",
    val lanOk: Boolean? = null,
    val lastSyncAt: String? = null,
    val modulesCached: Int = 0,
    val hasLocalSnapshot: Boolean = false,
    val snapshotSizeLabel: String? = null,
    val syncing: Boolean = false,
    val syncErrorKey: String? = null,
    val syncSuccess: Boolean = false,
)
