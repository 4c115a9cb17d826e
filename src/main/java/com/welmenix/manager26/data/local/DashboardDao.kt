/*
 * Reads, replaces and wipes dashboard cache rows; upsert overwrites any existing row with the same
 * designation.
 */
package com.welmenix.manager26.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DashboardDao {
    /**
     * Returns null when no row exists for the designation.
     */
    @Query("SELECT * FROM dashboard_cache WHERE designation = :designation LIMIT 1")
    suspend fun getByDesignation(designation: String): DashboardCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: DashboardCacheEntity)

    /**
     * Deletes the rows of every designation.
     */
    @Query("DELETE FROM dashboard_cache")
    suspend fun clearAll()
}
