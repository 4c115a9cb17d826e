/*
 * Runs the two workers the app schedules, one at a time, through WorkManager's test driver, and
 * reads their outcome from runAttemptCount. runScheduled needs scheduleBackgroundSync to have
 * enqueued the named work first. A count of 0 after the run is read as an end without retry, and 1
 * as one retry.
 */
package com.welmenix.manager26

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Background sync (J20): the two workers the app schedules, run through WorkManager's test driver. */
class WorkersTest : AppTest() {
    private fun runScheduled(name: String): WorkInfo {
        val workManager = WorkManager.getInstance(context)
        val id = workManager.getWorkInfosForUniqueWork(name).get().single().id
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // Marking the constraints and the period delay as met makes the driver run the periodic
        // work now instead of waiting for network or for the interval.
        driver.setAllConstraintsMet(id)
        driver.setPeriodDelayMet(id)
        // The coroutine worker runs on its own dispatcher: wait until it has ended.
        var info = workManager.getWorkInfoById(id).get()!!
        while (info.state == WorkInfo.State.RUNNING) {
            Thread.sleep(100)
            info = workManager.getWorkInfoById(id).get()!!
        }
        return info
    }

    @Test
    fun offlineSyncSucceedsAgainstTheServerAndRetriesWithoutIt() {
        runBlocking { repository.login("boutique_centre") }
        MainActivity.scheduleBackgroundSync(context)
        assertEquals(0, runScheduled(MainActivity.OFFLINE_SYNC_WORK).runAttemptCount)
        assertEquals(1, StubServer.log.lines().count { "backup-download" in it })
        // With the stub stopped the download cannot succeed, so the worker is expected to retry;
        // the finally starts the stub again on the same port for the tests that follow.
        StubServer.stop()
        try {
            assertEquals(1, runScheduled(MainActivity.OFFLINE_SYNC_WORK).runAttemptCount)
        } finally {
            StubServer.start()
        }
    }

    @Test
    fun dashboardSyncSucceedsFromTheSnapshotAndRetriesWithoutIt() {
        runBlocking { repository.login("boutique_centre") }
        MainActivity.scheduleBackgroundSync(context)
        // Before syncAllOfflineData the dashboard worker retries once; after the offline data has
        // been filled, the next run ends without a retry.
        assertEquals(1, runScheduled(MainActivity.DASHBOARD_SYNC_WORK).runAttemptCount)
        runBlocking { repository.syncAllOfflineData("boutique_centre") }
        assertEquals(0, runScheduled(MainActivity.DASHBOARD_SYNC_WORK).runAttemptCount)
    }
}
