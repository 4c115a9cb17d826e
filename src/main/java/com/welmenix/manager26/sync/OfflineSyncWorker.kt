/*
 * WorkManager job that runs a full cloud sync for the stored designation, asking for a retry
 * whenever the sync result is anything but success.
 */
package com.welmenix.manager26.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.welmenix.manager26.data.repository.OfflineSyncResult
import com.welmenix.manager26.data.repository.ShopRepository

class OfflineSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val repository = ShopRepository(applicationContext)
        // Without a designation the job succeeds immediately instead of retrying.
        val designation = repository.getDesignation() ?: return Result.success()
        return if (repository.performFullCloudSync(designation) is OfflineSyncResult.Success) {
            Result.success()
        } else {
            Result.retry()
        }
    }
}
