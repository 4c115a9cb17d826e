package com.welmenix.manager26.update

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.welmenix.manager26.AppTest
import com.welmenix.manager26.R
import org.junit.Test

/** J19: a newer optional release offers the update over the app; "later" dismisses it. */
class OptionalUpdateTest : AppTest("releases_optional.json") {
    @Test
    fun optionalReleaseIsOfferedOverTheAppAndLaterDismissesIt() {
        launch()
        waitForText(string(R.string.app_update_optional_title))
        waitForText(string(R.string.app_update_optional_subtitle, "1.7.8"))
        compose.onNodeWithText(string(R.string.app_update_later)).performClick()
        waitGone(string(R.string.app_update_optional_title))
        waitForTag("login_designation")
    }
}
