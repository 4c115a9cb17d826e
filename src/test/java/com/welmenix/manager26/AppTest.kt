package com.welmenix.manager26

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.welmenix.manager26.data.repository.ShopRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts MainActivity as a user does, against the stub server, on a fresh install: the session,
 * snapshot and caches of an earlier test are cleared through the app's own logout.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(private val releases: String = "releases_none.json") {
    @get:Rule
    val compose = createEmptyComposeRule()

    val context: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var repository: ShopRepository
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun freshInstall() {
        StubServer.ensureStarted(releases)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        repository = ShopRepository(context)
        runBlocking {
            repository.logout()
            repository.saveLanguage("fr")
        }
    }

    @After
    fun closeApp() {
        scenario?.close()
    }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun string(id: Int, vararg args: Any): String = context.getString(id, *args)

    fun waitForText(text: String, timeoutMs: Long = 30_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitForTag(tag: String, timeoutMs: Long = 30_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    }
}
