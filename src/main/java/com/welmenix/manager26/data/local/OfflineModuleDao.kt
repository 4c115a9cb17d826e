/*
 * Reads, replaces and deletes offline module cache rows. Each row is keyed by designation and
 * module kind, and upsert overwrites any row with the same pair.
 */
package com.welmenix.manager26.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface OfflineModuleDao {
    @Query(
        "SELECT * FROM offline_module_cache WHERE designation = :designation AND moduleKind = :moduleKind LIMIT 1",
    )
    suspend fun get(designation: String, moduleKind: String): OfflineModuleCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: OfflineModuleCacheEntity)

    /**
     * Gives the newest syncedAt among that designation's modules, or null when it has no rows.
     */
    @Query("SELECT MAX(syncedAt) FROM offline_module_cache WHERE designation = :designation")
    suspend fun latestSyncAt(designation: String): Long?

    @Query("DELETE FROM offline_module_cache WHERE designation = :designation")
    suspend fun clearForDesignation(designation: String)

    /**
     * Unlike clearForDesignation, this removes the rows of every designation.
     */
    @Query("DELETE FROM offline_module_cache")
    suspend fun clearAll()
}
