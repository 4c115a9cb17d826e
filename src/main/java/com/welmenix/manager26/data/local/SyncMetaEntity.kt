package com.welmenix.manager26.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Trace de sync locale (1 ligne par designation).
 */
@Entity(tableName = "sync_meta")
data class SyncMetaEntity(
    @PrimaryKey val designation: String,
    val lastCloudSync: String?,
    val lastLocalSyncAt: Long,
    val moduleCount: Int,
)
