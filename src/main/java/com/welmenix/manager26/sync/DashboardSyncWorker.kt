/*
 * WorkManager job that refreshes the dashboard for the stored designation and asks for a retry
 * when the fetch fails.
 */
package com.welmenix.manager26.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.welmenix.manager26.data.repository.DashboardResult
import com.welmenix.manager26.data.repository.ShopRepository

class DashboardSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val repository = ShopRepository(applicationContext)
        // No stored designation ends as success, so the job is not retried.
        val designation = repository.getDesignation() ?: return Result.success()
        return if (repository.fetchDashboard(designation, false) is DashboardResult.Success) {
            Result.success()
        } else {
            Result.retry()
        }
    }
}
