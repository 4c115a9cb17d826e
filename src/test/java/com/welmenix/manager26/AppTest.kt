package com.welmenix.manager26

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.welmenix.manager26.data.repository.ShopRepository
import com.welmenix.manager26.ui.modules.ModuleId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Starts MainActivity as a user does, against the stub server, on a fresh install: the session,
 * snapshot and caches of an earlier test are cleared through the app's own logout.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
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
        // Robolectric gives each test a new Application, but the lifecycle library keeps the
        // first test's view model factory (and with it that Application) in a static field.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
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

    fun scenario() = scenario!!

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** A string as the running activity shows it, in the language the app applied. */
    fun string(id: Int, vararg args: Any): String {
        var text = ""
        scenario!!.onActivity { text = it.getString(id, *args) }
        return text
    }

    fun waitForText(text: String, timeoutMs: Long = 30_000) = try {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: Throwable) {
        throw AssertionError("\"$text\" not shown; the screen shows ${screenTexts()}", e)
    }

    fun waitForTag(tag: String, timeoutMs: Long = 30_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for [condition] while the main looper runs: for what Compose does not see. */
    fun eventually(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(100)
            compose.waitForIdle()
        }
    }

    fun waitGone(text: String, timeoutMs: Long = 30_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Logs in from the login screen as a user does, and waits for the dashboard's figures, then,
     * unless [awaitSync] is false, for the end of the full sync that follows.
     */
    fun loginAs(shop: String, awaitSync: Boolean = true) {
        waitForTag("login_designation")
        compose.onNodeWithTag("login_designation").performTextInput(shop)
        compose.onNodeWithTag("login_submit").performClick()
        waitForText(string(R.string.stat_total_debts), 60_000)
        // The full sync that follows the login ends by announcing a data refresh.
        if (awaitSync) eventually { runBlocking { repository.dataRefreshEpochFlow.first() } > 0 }
    }

    /** Opens a module from the drawer, then one of its hub cards when [card] is given. */
    fun openModule(module: ModuleId, card: Int? = null) {
        compose.onNodeWithContentDescription("open modules").performClick()
        compose.onAllNodes(hasText(string(module.titleRes)) and hasClickAction()).onFirst().performClick()
        compose.waitForIdle()
        if (card != null) {
            compose.onNode(isLazyList).performScrollToNode(hasText(string(card)))
            compose.onNodeWithText(string(card)).performClick()
        }
    }

    val isLazyList = SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollToIndex)

    fun clickBack() {
        compose.onNodeWithContentDescription(string(R.string.common_back)).performClick()
        compose.waitForIdle()
    }

    /** Every text on screen, in tree order, dialogs included. */
    fun screenTexts(): List<String> {
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
            node.children.forEach(::collect)
        }
        compose.onAllNodes(SemanticsMatcher("root") { it.parent == null }, useUnmergedTree = true)
            .fetchSemanticsNodes().forEach(::collect)
        return texts
    }

    /** The views of the latest dialog's window: Compose dialogs hold their AndroidViews there. */
    fun dialogViews(): List<View> {
        fun walk(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { walk(group.getChildAt(it)) } } ?: emptyList())
        return ShadowDialog.getLatestDialog()?.window?.decorView?.let(::walk).orEmpty()
    }

    /** Back closes a dialog as its close button does. */
    fun closeDialog() {
        scenario().onActivity { (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }
}
