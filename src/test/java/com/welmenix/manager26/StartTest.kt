package com.welmenix.manager26

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun freshInstallShowsLoginAfterUpdateCheck() {
        launch()
        waitForTag("login_designation")
        compose.onNodeWithTag("login_submit").assertIsDisplayed()
    }
}
