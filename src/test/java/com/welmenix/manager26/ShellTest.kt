/*
 * Drives the main shell through the Compose test rule after logging in as the stub's
 * boutique_centre shop, and checks what the dashboard, drawer, bottom bar, back navigation and
 * barcode scan show. Each test starts with launch() and loginAs() from AppTest, then waits for
 * text built from string resources and Formatters, so expected values follow the app's own
 * formatting. Expected figures come either from the stub's fixed data or from LocalShopDbReader
 * reading the downloaded snapshot. The scan test moves the activity scenario through its lifecycle
 * by hand to hand over the scanner's result.
 */
package com.welmenix.manager26

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.google.zxing.client.android.Intents
import com.welmenix.manager26.data.local.AppDatabase
import com.welmenix.manager26.data.local.LocalShopDbReader
import com.welmenix.manager26.data.local.ShopSnapshotStore
import com.welmenix.manager26.ui.modules.ModuleDefinitions
import com.welmenix.manager26.ui.modules.ModuleId
import com.welmenix.manager26.util.Formatters
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Dashboard (J6) and navigation (J7) of the main shell. */
class ShellTest : AppTest() {
    @Test
    fun dashboardShowsTheSnapshotFiguresAndBothCharts() {
        launch()
        loginAs("boutique_centre")
        waitForText(Formatters.formatCurrency(51_960.0)) // clients' debts of the stub's boutique_centre
        // Reads the expense total straight from the snapshot with LocalShopDbReader, so the
        // expected text follows the data; the two !! make the test fail at once if the dashboard
        // or its stats are absent.
        val stats = LocalShopDbReader(context).fetchDashboard("boutique_centre")!!.stats!!
        waitForText(Formatters.formatCurrency(stats.totalExpenses)) // over a million, to the cent
        waitForText(string(R.string.dashboard_offline))
        waitForText(string(R.string.chart_sales_rate))
        // The product-sales chart sits lower in the lazy list, so it is reached by scrolling;
        // performScrollToNode fails when no child matches the text, and that is what checks the
        // second chart.
        compose.onNode(isLazyList).performScrollToNode(hasText(string(R.string.chart_product_sales)))
    }

    @Test
    fun withoutSnapshotTheCachedDashboardShowsAndRefreshReportsMissingData() {
        launch()
        loginAs("boutique_centre")
        waitForText(Formatters.formatCurrency(51_960.0))
        // Closing the scenario and deleting the snapshot between two launches shows that the
        // figure seen on relaunch comes from the dashboard cache and not from the snapshot file.
        scenario().close()
        runBlocking { ShopSnapshotStore(context).deleteSnapshot("boutique_centre") }
        launch()
        waitForText(Formatters.formatCurrency(51_960.0)) // from the dashboard cache
        // With both the snapshot and the cached dashboard gone, refresh has nothing to fall back
        // on, so the offline-database-missing error is expected.
        runBlocking { AppDatabase.get(context).dashboardDao().clearAll() }
        compose.onNodeWithContentDescription(string(R.string.dashboard_refresh)).performClick()
        waitForText(string(R.string.error_offline_db_missing))
    }

    @Test
    fun drawerListsEveryModuleAndOpensEach() {
        launch()
        loginAs("boutique_centre")
        // Pins the drawer to 13 entries, so adding or removing a module fails here and the loop
        // below is known to visit every one.
        assertEquals(13, ModuleDefinitions.menuItems.size)
        for (module in ModuleDefinitions.menuItems) {
            openModule(module)
            // The dashboard shows its own title rather than its menu title, and it is the only
            // entry checked without a back button.
            val title = if (module == ModuleId.DASHBOARD) R.string.dashboard_title else module.titleRes
            waitForText(string(title))
            if (module != ModuleId.DASHBOARD) compose.onNodeWithContentDescription(string(R.string.common_back)).assertExists()
        }
    }

    @Test
    fun bottomBarAndBackLeadHomeFromSubViews() {
        launch()
        loginAs("boutique_centre")
        // Opens the clients module on its list sub-view; CL0001 confirms the list has loaded
        // before going back through the hub.
        openModule(ModuleId.CLIENTS, R.string.hub_clients_list_title)
        waitForText("CL0001")
        clickBack() // sub-view -> hub
        waitForText(string(R.string.hub_clients_situation_title))
        clickBack() // hub -> dashboard
        waitForText(string(R.string.stat_total_debts))
        compose.onNodeWithText(string(R.string.nav_profile)).performClick()
        waitForText(string(R.string.profile_title))
        compose.onNodeWithText(string(R.string.nav_home)).performClick()
        waitForText(string(R.string.stat_total_debts))
    }

    @Test
    fun scannedCodeSearchesTheProductsAndTheStockPinIsRestoredOnce() {
        launch()
        loginAs("boutique_centre")
        openModule(ModuleId.PRODUCTS, R.string.hub_products_stock_title)
        compose.onNodeWithContentDescription(string(R.string.product_scan_barcode)).performClick()
        var scan: Intent? = null
        // Robolectric records the intent started for a result instead of opening the scanner, and
        // its action must be the ZXing SCAN action.
        scenario().onActivity { scan = shadowOf(it).nextStartedActivityForResult.intent }
        assertEquals("com.google.zxing.client.android.SCAN", scan!!.action)
        // The scanner's activity covers the app, then the app resumes with its result.
        scenario().moveToState(Lifecycle.State.STARTED)
        // Delivers the scanned code as RESULT_OK in the ZXing result extra while the activity is
        // only STARTED, as when the scanner's activity closes.
        scenario().onActivity { shadowOf(it).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "BC000003")) }
        scenario().moveToState(Lifecycle.State.RESUMED)
        // BC000003 must match exactly one product, shown by the total-count line and by the code
        // itself.
        waitForText(string(R.string.module_total_count, 1))
        waitForText("BC000003")
        // A later resume leaves the user where they went.
        openHome()
        // A second STARTED to RESUMED round trip with no new result must leave the home screen in
        // place, so the stock-list destination is restored only once.
        scenario().moveToState(Lifecycle.State.STARTED)
        scenario().moveToState(Lifecycle.State.RESUMED)
        waitForText(string(R.string.stat_total_debts))
    }

    private fun openHome() {
        // More than one node can carry the home label; only clickable ones are kept and the first
        // of them is clicked.
        compose.onAllNodes(hasText(string(R.string.nav_home)) and hasClickAction())[0].performClick()
    }
}
