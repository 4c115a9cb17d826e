/*
 * Runs the app against an optional release list. The first test expects the optional dialog with
 * version 1.7.8, taps "later" and waits for the dialog to go and the login field to show. The
 * second test holds the AppUpdateViewModel, stops the stub server and resumes the activity so the
 * check fails. It then expects an error in the state, no required screen and the optional dialog
 * still shown, and restarts the server in finally.
 */
package com.welmenix.manager26.update

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.welmenix.manager26.AppTest
import com.welmenix.manager26.R
import com.welmenix.manager26.StubServer
import com.welmenix.manager26.ui.update.AppUpdateViewModel
import org.junit.Assert.assertTrue
import org.junit.Test

/** J19: a newer optional release offers the update over the app; "later" dismisses it. */
class OptionalUpdateTest : AppTest("releases_optional.json") {
    @Test
    fun optionalReleaseIsOfferedOverTheAppAndLaterDismissesIt() {
        launch()
        waitForText(string(R.string.app_update_optional_title))
        // The subtitle is formatted with the release version.
        waitForText(string(R.string.app_update_optional_subtitle, "1.7.8"))
        compose.onNodeWithText(string(R.string.app_update_later)).performClick()
        waitGone(string(R.string.app_update_optional_title))
        // The login field showing after dismissal means the app under the dialog is usable.
        waitForTag("login_designation")
    }

    @Test
    fun optionalReleaseStaysOptionalWhenTheServerIsGone() {
        launch()
        waitForText(string(R.string.app_update_optional_title))
        lateinit var updates: AppUpdateViewModel
        // The view model is taken before the server stops so its state can be polled afterwards.
        scenario().onActivity { updates = ViewModelProvider(it)[AppUpdateViewModel::class.java] }
        StubServer.stop()
        try {
            // Resuming checks again, and the check fails.
            scenario().moveToState(Lifecycle.State.STARTED)
            scenario().moveToState(Lifecycle.State.RESUMED)
            // Waiting for the error means the failed check has finished before the required title
            // is looked for; otherwise the next assertion could pass before the check ran.
            eventually { updates.uiState.value.errorMessage != null }
            assertTrue(compose.onAllNodesWithText(string(R.string.app_update_required_title)).fetchSemanticsNodes().isEmpty())
            waitForText(string(R.string.app_update_optional_title))
        } finally {
            StubServer.start()
        }
    }
}
