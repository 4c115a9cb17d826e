/*
 * Runs the app against a forced release list. The first test taps download and waits for the stub
 * server to log an INSTALLED report marked known=True. It then checks that the started activity is
 * an ACTION_VIEW for an APK through a content URI of the app's file provider. The second test
 * stops the stub server and resumes the activity to trigger a failed check, then expects the
 * required screen still shown. It restarts the server in finally so later tests find it running.
 */
package com.welmenix.manager26.update

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.welmenix.manager26.AppTest
import com.welmenix.manager26.R
import com.welmenix.manager26.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J19: a forced release blocks the app, downloads with progress, is checked, reported and installed. */
class ForcedUpdateTest : AppTest("releases_forced.json") {
    @Test
    fun forcedReleaseBlocksDownloadsReportsAndStartsTheInstaller() {
        launch()
        waitForText(string(R.string.app_update_required_title))
        compose.onNodeWithText(string(R.string.app_update_download_action)).performClick()
        eventually { "INSTALLED" in StubServer.log }
        // single fails unless exactly one INSTALLED report was logged.
        assertTrue(StubServer.log.lines().single { "INSTALLED" in it }.contains("known=True"))
        compose.waitForIdle()
        // The installer intent is read from the intents the application started.
        val install = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertEquals("com.welmenix.manager26.fileprovider", install.data!!.authority)
    }

    @Test
    fun knownReleaseStaysBlockingWhenTheServerIsGone() {
        launch()
        waitForText(string(R.string.app_update_required_title))
        StubServer.stop()
        try {
            // Resuming checks again, and the check fails.
            scenario().moveToState(Lifecycle.State.STARTED)
            scenario().moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()
            waitForText(string(R.string.app_update_required_title))
        } finally {
            StubServer.start()
        }
    }
}
