/*
 * Holds a cached module payload and its total, one row per designation and module kind pair.
 */
package com.welmenix.manager26.data.local

import androidx.room.Entity

@Entity(tableName = "offline_module_cache", primaryKeys = ["designation", "moduleKind"])
data class OfflineModuleCacheEntity(
    val designation: String,
    val moduleKind: String,
    val payloadJson: String,
    val total: Int,
    val syncedAt: Long,
)
