/*
 * Tests the login screen against the stub server. A known shop logs in, leaving a valid snapshot
 * and a saved designation, while an unknown or empty designation shows its own error. A stopped
 * server gives the network error, and the demo account reaches the dashboard without any server.
 * Tests that stop the server start it again in finally, so later tests find it running.
 */
package com.welmenix.manager26

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.welmenix.manager26.data.local.ShopSnapshotStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {
    /**
     * Launches the activity itself, so callers must not launch it first.
     */
    private fun submit(designation: String) {
        launch()
        waitForTag("login_designation")
        // An empty designation leaves the field untouched, so submit sends an empty field.
        if (designation.isNotEmpty()) compose.onNodeWithTag("login_designation").performTextInput(designation)
        compose.onNodeWithTag("login_submit").performClick()
    }

    @Test
    fun shopOfTheServerDownloadsItsSnapshotAndShowsItsFigures() {
        launch()
        loginAs("boutique_centre")
        // The stub's boutique_centre has 25 clients and 12 suppliers.
        waitForText("25")
        waitForText("12")
        assertTrue(ShopSnapshotStore(context).hasValidSnapshot("boutique_centre"))
        assertEquals("boutique_centre", runBlocking { repository.designationFlow.first() })
    }

    @Test
    fun unknownShopIsRefused() {
        submit("boutique_inconnue")
        waitForText(string(R.string.login_error_not_found))
        // A refused login saves no designation.
        assertEquals(null, runBlocking { repository.designationFlow.first() })
    }

    @Test
    fun emptyFieldIsRefused() {
        submit("")
        waitForText(string(R.string.login_error_empty))
    }

    @Test
    fun stoppedServerGivesTheNetworkMessage() {
        StubServer.stop()
        try {
            submit("boutique_centre")
            waitForText(string(R.string.login_error_network))
        } finally {
            StubServer.start()
        }
    }

    @Test
    fun demoAccountBrowsesWithoutServer() {
        StubServer.stop()
        try {
            launch()
            waitForTag("login_demo")
            compose.onNodeWithTag("login_demo").performClick()
            waitForText(string(R.string.stat_total_debts))
            // Reaching the dashboard while the server is down shows the demo account needs no
            // network.
            assertTrue(runBlocking { repository.isDemoMode() })
        } finally {
            StubServer.start()
        }
    }
}
