/*
 * Drives ModuleListViewModel for clients over a downloaded snapshot under Robolectric. The @Before
 * logs out and downloads the boutique_centre snapshot. Each test builds a fresh view model, then
 * pages, searches, deletes the snapshot or syncs another shop, and reads the result through
 * settle. settle advances the paused main looper in 50 ms steps so debounced and posted work runs.
 * It returns only after enough rounds have passed, no load is running and the given condition
 * holds, and fails after 20 seconds.
 */
package com.welmenix.manager26.ui

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.welmenix.manager26.StubServer
import com.welmenix.manager26.data.StubData
import com.welmenix.manager26.data.local.ShopSnapshotStore
import com.welmenix.manager26.data.repository.ShopRepository
import com.welmenix.manager26.ui.modules.ModuleDataKind
import com.welmenix.manager26.ui.modules.ModuleListUiState
import com.welmenix.manager26.ui.modules.ModuleListViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The list screen's state over the boutique_centre snapshot (25 clients: 3 pages). */
@RunWith(RobolectricTestRunner::class)
class ModuleListViewModelTest {
    private val shop = "boutique_centre"
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var repository: ShopRepository
    private val clients by lazy { StubData.ids(shop, ModuleDataKind.CLIENTS) }

    @Before
    fun downloadSnapshot() = runBlocking {
        StubServer.ensureStarted()
        repository = ShopRepository(context)
        repository.logout()
        repository.downloadShopSnapshot(shop)
        // The trailing Unit makes runBlocking return Unit, since JUnit needs a void @Before method
        // and the last expression would otherwise be the download result.
        Unit
    }

    /** Runs the main looper (debounce included) until no load is running and [done] holds. */
    private fun ModuleListViewModel.settle(done: (ModuleListUiState) -> Boolean = { true }): ModuleListUiState {
        val deadline = System.currentTimeMillis() + 20_000
        var rounds = 0
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val state = uiState.value
            // At least five rounds (250 ms of looper time) must pass, so a state read before a
            // load or debounced search has begun is not taken as settled.
            if (++rounds > 4 && !state.isLoading && done(state)) return state
            check(System.currentTimeMillis() < deadline) { "still $state" }
            // The short sleep lets work on other threads progress between looper rounds.
            Thread.sleep(10)
        }
    }

    private fun ModuleListUiState.ids() = items.map { it.id }

    /**
     * Any other designation than the snapshot shop starts with no local data.
     */
    private fun viewModel(designation: String = shop) = ModuleListViewModel(repository, designation, ModuleDataKind.CLIENTS)

    @Test
    fun pagesForwardAndBackOnePageAtATimeAndStopAtTheLast() {
        val vm = viewModel()
        assertEquals(clients.take(10), vm.settle().ids())
        vm.nextPage()
        assertEquals(2, vm.settle().page)
        vm.nextPage()
        val last = vm.settle { it.page == 3 }
        assertEquals(clients.drop(20), last.ids())
        // The range is 1-based: page 3 of 25 clients at 10 per page gives 21 to 25.
        assertEquals(21 to 25, last.rangeStart to last.rangeEnd)
        assertFalse(last.hasNextPage)
        // nextPage on the last page leaves the page at 3.
        vm.nextPage()
        assertEquals(3, vm.settle().page)
        vm.previousPage()
        assertEquals(clients.subList(10, 20), vm.settle { it.page == 2 }.ids())
    }

    @Test
    fun searchRestartsOnPageOneAndClearingItRestoresTheList() {
        val vm = viewModel()
        vm.settle()
        vm.nextPage()
        vm.settle { it.page == 2 }
        vm.onSearchChange("ben")
        // Waiting on the matching total and on isSearching being false skips states still showing
        // page 2 of the full list.
        val found = vm.settle { it.total == StubData.matching(shop, ModuleDataKind.CLIENTS, "ben").size && !it.isSearching }
        assertEquals(1, found.page)
        assertEquals(StubData.matching(shop, ModuleDataKind.CLIENTS, "ben").take(10), found.ids())
        // A query of only spaces counts as cleared, bringing back page 1 of all clients.
        vm.onSearchChange("  ")
        assertEquals(clients.take(10), vm.settle { it.total == clients.size }.ids())
    }

    @Test
    fun failedPageLoadKeepsTheShownPageAndReportsTheError() {
        val vm = viewModel()
        vm.settle()
        // Deleting the snapshot after page 1 is shown makes the next page load fail.
        runBlocking { ShopSnapshotStore(context).deleteSnapshot(shop) }
        vm.nextPage()
        val state = vm.settle { it.errorKey != null }
        assertEquals("offline_db_missing", state.errorKey)
        // The failed load keeps page 1 and its items instead of moving to page 2.
        assertEquals(1, state.page)
        assertEquals(clients.take(10), state.ids())
    }

    @Test
    fun listReloadsWhenASyncBringsData() {
        val vm = viewModel("epicerie_nord")
        assertEquals("offline_db_missing", vm.settle().errorKey)
        // The view model gets no call after the sync, so it must react to the sync by itself to
        // reload.
        runBlocking { repository.performFullCloudSync("epicerie_nord") }
        val state = vm.settle { it.errorKey == null }
        assertEquals(StubData.ids("epicerie_nord", ModuleDataKind.CLIENTS), state.ids())
    }
}
