/*
 * Room access to sync_meta rows, one per designation: a lookup, an upsert that replaces the row
 * with the same designation, and a full wipe.
 */
package com.welmenix.manager26.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SyncMetaDao {
    /**
     * Returns null when no row exists yet for that designation.
     */
    @Query("SELECT * FROM sync_meta WHERE designation = :designation LIMIT 1")
    suspend fun get(designation: String): SyncMetaEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: SyncMetaEntity)

    @Query("DELETE FROM sync_meta")
    suspend fun clearAll()
}
