/*
 * Checks what the app does at start: on a fresh install it calls the stub's update-check endpoint
 * and shows the login form, with a designation already logged in it opens the main shell directly,
 * and the two sync workers are enqueued as periodic unique work. The update check is confirmed
 * through the StubServer request log.
 */
package com.welmenix.manager26

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.welmenix.manager26.data.repository.LoginResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The start (J1) and the background sync schedule (J20). */
class StartTest : AppTest() {
    @Test
    fun freshInstallChecksForAnUpdateThenShowsLogin() {
        launch()
        waitForTag("login_designation")
        compose.onNodeWithTag("login_submit").assertIsDisplayed()
        assertTrue(StubServer.log.contains("/api/mobile/app-update/check"))
    }

    @Test
    fun storedDesignationOpensTheMainShell() {
        // Logging in through the repository before launch stores the designation, so the launched
        // activity must skip the login form.
        assertEquals(LoginResult.Success, runBlocking { repository.login("boutique_centre") })
        launch()
        waitForText(string(R.string.nav_profile))
        assertTrue(compose.onAllNodesWithTag("login_designation").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun bothSyncWorkersAreScheduledPeriodically() {
        launch()
        waitForTag("login_designation")
        val workManager = WorkManager.getInstance(context)
        for (name in listOf(MainActivity.DASHBOARD_SYNC_WORK, MainActivity.OFFLINE_SYNC_WORK)) {
            // single() fails when the unique name has no work or more than one entry, and a
            // non-null periodicityInfo marks the work as periodic.
            val work = workManager.getWorkInfosForUniqueWork(name).get().single()
            assertEquals(WorkInfo.State.ENQUEUED, work.state)
            assertTrue(work.periodicityInfo != null)
        }
    }
}
