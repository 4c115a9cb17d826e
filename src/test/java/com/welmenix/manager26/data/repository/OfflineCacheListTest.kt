/*
 * Tests the repository's list path when lists come from the per-module cache because no shop
 * snapshot exists. Each test starts from a logged-out repository against the stub server.
 * syncWithoutSnapshot points the backup base URL at a local port with nothing listening, so the
 * snapshot download fails and the sync falls back to the module API; it then checks that every
 * data kind was cached and that no snapshot was stored. The list and ids helpers wrap
 * fetchModuleList and reduce a Success to its item ids, failing with the actual result otherwise.
 */
package com.welmenix.manager26.data.repository

import androidx.test.core.app.ApplicationProvider
import com.welmenix.manager26.StubServer
import com.welmenix.manager26.data.StubData
import com.welmenix.manager26.ui.modules.ModuleDataKind
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Lists served from the module cache, when no snapshot exists. */
@RunWith(RobolectricTestRunner::class)
class OfflineCacheListTest {
    private val shop = "boutique_centre"
    private lateinit var repository: ShopRepository

    @Before
    fun freshInstall() = runBlocking {
        StubServer.ensureStarted()
        repository = ShopRepository(ApplicationProvider.getApplicationContext())
        repository.logout()
    }

    /** With the backup server down the snapshot fails with "network", so the module sync API fills the cache. */
    private fun syncWithoutSnapshot() = runBlocking {
        val stub = System.getProperty("backup.api.base")
        // ServerSocket(0) takes a free port and use closes it at once, so the URL names a port
        // with nothing listening and the snapshot fails with a network error.
        System.setProperty("backup.api.base", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        // The finally block puts the stub URL back even when the sync throws, so later tests reach
        // the backup stub again.
        val result = try { repository.syncAllOfflineData(shop) } finally { System.setProperty("backup.api.base", stub) }
        // The cast throws if the sync returned an Error, and the count must equal the number of
        // data kinds, one per module.
        assertEquals(ModuleDataKind.entries.size, (result as OfflineSyncResult.Success).moduleCount)
        assertFalse(repository.hasLocalShopSnapshot(shop))
    }

    private fun list(kind: ModuleDataKind, page: Int, search: String? = null) =
        runBlocking { repository.fetchModuleList(shop, kind, page, search) }

    /**
     * The safe cast lets the failure message show the Error or other result instead of a bare
     * ClassCastException.
     */
    private fun ids(result: ModuleListResult) =
        (result as? ModuleListResult.Success ?: throw AssertionError("no list: $result")).data.items!!.map { it.id }

    @Test
    fun cachedListPagesLikeTheServerList() {
        syncWithoutSnapshot()
        val expected = StubData.ids(shop, ModuleDataKind.CLIENTS)
        // Page 1 holds the first 10 ids, so the page size is 10; page 3 then holds every id after
        // index 20.
        assertEquals(expected.take(10), ids(list(ModuleDataKind.CLIENTS, 1)))
        val last = list(ModuleDataKind.CLIENTS, 3) as ModuleListResult.Success
        assertEquals(expected.drop(20), last.data.items!!.map { it.id })
        // total is the full item count, not the size of the page.
        assertEquals(expected.size, last.data.total)
        assertTrue(last.fromCache)
    }

    @Test
    fun productSearchAlsoMatchesTheEan() {
        syncWithoutSnapshot()
        val product = StubData.items(shop, ModuleDataKind.PRODUCTS)[5]
        // Searching by product index 5's EAN string must return only that product, so the search
        // covers the ean field.
        assertEquals(listOf(product.getInt("id")), ids(list(ModuleDataKind.PRODUCTS, 1, product.getString("ean"))))
    }

    @Test
    fun withNeitherSnapshotNorCacheTheListIsMissing() {
        // Without sync, the error is the same whether or not a search term is given.
        assertEquals(ModuleListResult.Error("offline_db_missing"), list(ModuleDataKind.CLIENTS, 1))
        assertEquals(ModuleListResult.Error("offline_db_missing"), list(ModuleDataKind.CLIENTS, 1, "amine"))
    }

    @Test
    fun snapshotErrorOtherThanNetworkEndsTheSyncWithoutTheModuleApi() {
        // The log length is taken first so only requests made by this sync are inspected.
        val before = StubServer.log.length
        // An unknown shop makes the snapshot fail with "not_found", and that error ends the sync.
        assertEquals(OfflineSyncResult.Error("not_found"), runBlocking { repository.syncAllOfflineData("boutique_inconnue") })
        // The pause gives the stub server time to log any request the sync might still send.
        Thread.sleep(200)
        assertFalse(StubServer.log.substring(before).contains("sync-all"))
    }
}
