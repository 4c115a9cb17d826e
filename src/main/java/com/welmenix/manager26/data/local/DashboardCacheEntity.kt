/*
 * Holds one cached dashboard JSON payload per designation, with its sync time.
 */
package com.welmenix.manager26.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "dashboard_cache")
data class DashboardCacheEntity(
    @PrimaryKey val designation: String,
    val payloadJson: String,
    val syncedAt: Long,
)
