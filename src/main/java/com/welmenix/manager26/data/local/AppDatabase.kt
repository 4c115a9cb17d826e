/*
 * Defines the Room database that holds the dashboard, sync-metadata and offline-module cache
 * tables, and hands out one lazily built instance per process through get. Callers obtain the
 * database first, then reach each table through its DAO accessor.
 */
package com.welmenix.manager26.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [DashboardCacheEntity::class, SyncMetaEntity::class, OfflineModuleCacheEntity::class],
    version = 3,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dashboardDao(): DashboardDao
    abstract fun syncMetaDao(): SyncMetaDao
    abstract fun offlineModuleDao(): OfflineModuleDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once built, and the second
         * check inside the lock stops two threads from each building a database.
         */
        fun get(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "welmenix_manager.db",
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
