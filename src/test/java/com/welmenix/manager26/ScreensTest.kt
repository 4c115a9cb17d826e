/*
 * Each test launches the app, logs in as boutique_centre and drives one screen: the financial
 * report, the sync screen, the Settings cloud sync, the profile with logout, and education. click
 * scrolls the screen's first lazy list to the target when there is one, then clicks the first
 * clickable node with that text. The report test deletes the snapshot under the open screen, so
 * its refresh must fail with the offline error. The logout test waits until the activity has been
 * recreated and the login and home view models stop loading, then checks that the session,
 * snapshot, database rows, refresh counter and snapshot size are all cleared.
 */
package com.welmenix.manager26

import android.content.Intent
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import com.welmenix.manager26.data.local.AppDatabase
import com.welmenix.manager26.data.local.ShopSnapshotStore
import com.welmenix.manager26.ui.home.HomeViewModel
import com.welmenix.manager26.ui.login.LoginViewModel
import com.welmenix.manager26.ui.modules.ModuleId
import com.welmenix.manager26.util.Formatters
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Financial report (J14), education (J15), sync screen (J16), settings sync (J17), profile and logout (J18). */
class ScreensTest : AppTest() {
    @Before
    fun start() {
        launch()
    }

    private fun click(text: String) {
        val target = hasText(text) and hasClickAction()
        // Screens without a lazy list skip the scroll; performScrollToNode fails if the list holds
        // no such node.
        compose.onAllNodes(isLazyList).fetchSemanticsNodes().firstOrNull()?.let {
            compose.onNode(isLazyList).performScrollToNode(target)
        }
        compose.onAllNodes(target).onFirst().performClick()
    }

    @Test
    fun reportShowsTheSnapshotFiguresAndRefreshReadsItAgain() {
        loginAs("boutique_centre")
        openModule(ModuleId.REPORTS)
        waitForText(Formatters.formatCurrency(500_000.0)) // capital of the stub's shop
        waitForText(string(R.string.reports_worker_payments))
        // With the file gone, the refresh can only succeed by reading the snapshot again, which
        // now fails with the offline error.
        runBlocking { ShopSnapshotStore(context).deleteSnapshot("boutique_centre") }
        // The refresh icon is the top bar's only action without a label.
        compose.onNode(
            hasClickAction() and SemanticsMatcher("unlabelled") {
                SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.Text !in it.config
            } and SemanticsMatcher("in the top bar") { it.boundsInRoot.top < 300f },
        ).performClick()
        waitForText(string(R.string.error_offline_db_missing))
    }

    @Test
    fun syncScreenShowsTheSnapshotAndRunsAFullSync() {
        loginAs("boutique_centre")
        openModule(ModuleId.SYNC)
        waitForText("backup_boutique_centre.db")
        waitForText(string(R.string.sync_cloud_status))
        // The sync screen's button carries the sync title as its label.
        click(string(R.string.sync_title))
        waitForText(string(R.string.sync_success))
        waitForText(string(R.string.sync_modules_cached, 1))
        // The never-synced label disappears once the sync records a time.
        waitGone(string(R.string.sync_last_never))
    }

    @Test
    fun settingsRunsACloudSync() {
        loginAs("boutique_centre")
        openModule(ModuleId.SETTINGS)
        click(string(R.string.settings_sync_run))
        waitForText(string(R.string.settings_sync_done))
    }

    @Test
    fun profileShowsTheShopAndLogoutClearsTheSession() {
        // Logs out as soon as the dashboard shows, while the login's full sync may still run.
        loginAs("boutique_centre", awaitSync = false)
        compose.onNodeWithText(string(R.string.nav_profile)).performClick()
        waitForText("boutique_centre")
        waitForText("1.7.7")
        lateinit var shell: MainActivity
        // The activity from before logout is kept, so busy stays true while that same instance is
        // still the current one.
        scenario().onActivity { shell = it }
        click("Log out")
        waitForTag("login_designation")
        // The app is idle once the logout has ended by recreating the activity, and the login's
        // sync and the dashboard loads have ended.
        eventually {
            var busy = true
            scenario().onActivity {
                val models = ViewModelProvider(it)
                // Home models are taken under the empty key and the shop's key; get creates one
                // when none exists under that key.
                val homes = listOf("", "boutique_centre").map { key -> models[key, HomeViewModel::class.java] }
                busy = it === shell || models[LoginViewModel::class.java].uiState.value.isLoading ||
                    homes.any { home -> home.uiState.value.isLoading }
            }
            !busy
        }
        // Every store the login filled is checked: the saved designation, the refresh counter, the
        // snapshot file, the dashboard, sync metadata and offline module rows, and the stored
        // snapshot size.
        val db = AppDatabase.get(context)
        assertNull(runBlocking { repository.designationFlow.first() })
        assertEquals(0L, runBlocking { repository.dataRefreshEpochFlow.first() }) // no sync ended after the logout
        assertFalse(ShopSnapshotStore(context).hasValidSnapshot("boutique_centre"))
        assertNull(runBlocking { db.dashboardDao().getByDesignation("boutique_centre") })
        assertNull(runBlocking { db.syncMetaDao().get("boutique_centre") })
        assertNull(runBlocking { db.offlineModuleDao().latestSyncAt("boutique_centre") })
        assertEquals(0L, runBlocking { repository.snapshotSizeFlow.first() })
    }

    @Test
    fun educationListsLessonsSelectsOneAndOpensYouTube() {
        loginAs("boutique_centre")
        openModule(ModuleId.EDUCATION)
        waitForText(string(R.string.education_lesson_count_chip, 4))
        click("Leçon 02 de gestion de ( Produit & Stock & Inventaire )")
        // Scrolls back to the top, where the selected lesson is shown.
        compose.onNode(isLazyList).performScrollToIndex(0)
        waitForText(string(R.string.education_lesson_label, 3)) // the selected lesson, catalog title kept offline
        // Counts the lifecycle observers of the activity, so a player that stays registered after
        // its dialog closes changes the count.
        val observers = { var count = 0; scenario().onActivity { count = (it.lifecycle as LifecycleRegistry).observerCount }; count }
        val before = observers()
        compose.onNodeWithContentDescription(string(R.string.education_tap_to_play)).performClick()
        compose.waitForIdle()
        // The player is an Android view inside the dialog's window, so it is found through
        // dialogViews rather than Compose semantics.
        assertTrue(dialogViews().any { it is YouTubePlayerView })
        closeDialog()
        assertEquals(before, observers()) // the closed player no longer observes the activity
        click(string(R.string.education_open_youtube))
        val app = context as android.app.Application
        // Opening YouTube starts a VIEW intent, recorded by Robolectric, whose host is checked.
        val channel = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, channel.action)
        assertEquals("www.youtube.com", channel.data!!.host)
    }
}
