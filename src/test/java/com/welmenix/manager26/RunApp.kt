/*
 * Runs without AppTest: no session is cleared, no stub server is started and no language is saved,
 * so it shows whatever state and servers the run is given. It waits up to 30 seconds for the login
 * field and, when a shop is given, types it, submits and waits up to 60 seconds for the field to
 * leave. It then pauses, draws the decor view into a bitmap written as PNG, and prints the Text
 * semantics of the unmerged tree depth-first.
 */
package com.welmenix.manager26

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: MainActivity under Robolectric against the servers named by
 * saas.api.base and backup.api.base. With -Dapp.login=<shop> it logs in first. It saves a
 * screenshot of the screen it reaches to target/app-screen.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        // A test WorkManager with its default configuration is set up before the activity starts,
        // without the synchronous executor AppTest uses.
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val shop = System.getProperty("app.login").orEmpty()
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("login_designation").fetchSemanticsNodes().isNotEmpty() }
        if (shop.isNotBlank()) {
            compose.onNodeWithTag("login_designation").performTextInput(shop)
            compose.onNodeWithTag("login_submit").performClick()
            // A refused login keeps the designation field on screen, so this wait then fails after
            // 60 seconds.
            compose.waitUntil(60_000) { compose.onAllNodesWithTag("login_designation").fetchSemanticsNodes().isEmpty() }
        }
        // A fixed pause gives work that Compose's idling does not track time to reach the screen
        // before it is captured.
        Thread.sleep(3_000)
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // Under the NATIVE graphics mode drawing yields real pixels; the bitmap takes the
            // decor view's laid-out size.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The relative path resolves against the run's working directory, whose target folder
            // must already exist; PNG ignores the quality value.
            File("target/app-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen saved to target/app-screen.png; its texts:")
        printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    private fun printTexts(node: SemanticsNode) {
        // Only Text is printed, not EditableText, so typed field contents do not appear.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  $it") }
        node.children.forEach(::printTexts)
    }
}
