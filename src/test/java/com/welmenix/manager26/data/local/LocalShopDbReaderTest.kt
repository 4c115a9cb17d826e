/*
 * Checks the module lists that ShopRepository reads from the downloaded boutique_centre snapshot
 * against StubData, the stub's own sync-all lists. Each test starts after logout with a fresh
 * snapshot download. page() unwraps one page of a list, and pages() walks from page 1 until the
 * first empty page. The tests compare page counts, row order, totals and search results, including
 * after the snapshot's tables have been altered in place.
 */
package com.welmenix.manager26.data.local

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.welmenix.manager26.StubServer
import com.welmenix.manager26.data.ListPagination
import com.welmenix.manager26.data.StubData
import com.welmenix.manager26.data.api.ModuleListResponse
import com.welmenix.manager26.data.repository.ModuleListResult
import com.welmenix.manager26.data.repository.ShopRepository
import com.welmenix.manager26.ui.modules.ModuleDataKind
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The lists as the app reads them from the shop snapshot, against the stub's own lists. */
@RunWith(RobolectricTestRunner::class)
class LocalShopDbReaderTest {
    private val shop = "boutique_centre"
    private lateinit var repository: ShopRepository

    @Before
    fun downloadSnapshot() = runBlocking {
        StubServer.ensureStarted()
        repository = ShopRepository(ApplicationProvider.getApplicationContext())
        repository.logout()
        assertTrue(repository.downloadShopSnapshot(shop) is SnapshotDownloadResult.Success)
    }

    private fun page(kind: ModuleDataKind, page: Int, search: String? = null): ModuleListResponse =
        (runBlocking { repository.fetchModuleList(shop, kind, page, search) } as ModuleListResult.Success).data

    private fun pages(kind: ModuleDataKind, search: String? = null) =
        generateSequence(1) { it + 1 }.map { page(kind, it, search) }.takeWhile { it.items!!.isNotEmpty() }.toList()

    @Test
    fun everyListPagesThroughTheShopRowsInOrderWithTheirTotal() {
        ModuleDataKind.entries.forEach { kind ->
            val expected = StubData.items(shop, kind).map { "${it.getInt("id")} ${it.optString("name")} ${it.optDouble("total", 0.0)}" }
            val pages = pages(kind)
            assertEquals(kind.name, ListPagination.totalPages(expected.size), pages.size)
            assertEquals(kind.name, expected, pages.flatMap { p -> p.items!!.map { "${it.id} ${it.name.orEmpty()} ${it.total ?: 0.0}" } })
            // Every page must report the full row count of the list, not the number of rows on
            // that page.
            pages.forEach { assertEquals(kind.name, expected.size, it.total) }
        }
    }

    @Test
    fun searchFiltersBeforePaging() {
        // Lowercase noir must find names holding Noir; the results must fill exactly two pages,
        // and the second page must still report the full total.
        val products = pages(ModuleDataKind.PRODUCTS, "noir")
        val expected = StubData.items(shop, ModuleDataKind.PRODUCTS).filter { it.getString("name").contains("Noir") }.map { it.getInt("id") }
        assertEquals(2, products.size)
        assertEquals(expected, products.flatMap { p -> p.items!!.map { it.id } })
        assertEquals(expected.size, products[1].total)
    }

    @Test
    fun otherTableLayoutsStillListAndSearch() {
        fun alter(vararg sql: String) = SQLiteDatabase.openDatabase(
            ShopSnapshotStore(ApplicationProvider.getApplicationContext()).snapshotFile(shop).path, null, SQLiteDatabase.OPEN_READWRITE,
        ).use { db -> sql.forEach(db::execSQL) }
        fun assertSearchByClient(kind: ModuleDataKind) {
            val rows = StubData.items(shop, kind)
            val client = rows.first().getString("clientName")
            // Both sides are sorted because only which ids come back is compared here.
            val expected = rows.filter { it.optString("clientName") == client }.map { it.getInt("id") }.sorted()
            assertEquals(kind.name, expected, page(kind, 1, client).items!!.map { it.id }.sorted())
        }
        // Each alter changes the snapshot file in place and the changes add up: the maintenance
        // search must still work after the products column rename, then the dropped faults table,
        // then the renamed repairs table.
        alter("ALTER TABLE products RENAME COLUMN designation TO libelle")
        assertSearchByClient(ModuleDataKind.MAINTENANCE)
        alter("DROP TABLE maintenance_faults")
        assertSearchByClient(ModuleDataKind.MAINTENANCE)
        alter("ALTER TABLE maintenance_repairs RENAME TO repairs")
        assertSearchByClient(ModuleDataKind.MAINTENANCE)
        // Renames the camelCase planning columns to snake_case by putting an underscore before
        // each capital and lowercasing it, so clientName becomes client_name and scheduledTime
        // becomes scheduled_time.
        alter(*listOf("clientName", "clientPhone", "serviceType", "serviceDescription", "scheduledDate", "scheduledTime")
            .map { "ALTER TABLE plannings RENAME COLUMN $it TO ${it.replace(Regex("[A-Z]")) { c -> "_" + c.value.lowercase() }}" }.toTypedArray())
        // The first page must still hold the first ten planning ids in the stub's order.
        assertEquals(StubData.ids(shop, ModuleDataKind.PLANNINGS).take(10), page(ModuleDataKind.PLANNINGS, 1).items!!.map { it.id })
        assertSearchByClient(ModuleDataKind.PLANNINGS)
    }

    @Test
    fun debtListsSearchOnlyAmongDebtors() {
        listOf(
            Triple(ModuleDataKind.CLIENTS_DEBTS, ModuleDataKind.CLIENTS, "ka"),
            Triple(ModuleDataKind.SUPPLIERS_DEBTS, ModuleDataKind.SUPPLIERS, "oran"),
        ).forEach { (debts, all, term) ->
            val expected = StubData.matching(shop, debts, term)
            // The term must match at least one debtor and fewer rows than in the full list, which
            // shows the debt list filters down to debtors rather than repeating the full search.
            assertTrue(debts.name, expected.size in 1 until StubData.matching(shop, all, term).size)
            val found = page(debts, 1, term)
            assertEquals(debts.name, expected, found.items!!.map { it.id })
            assertEquals(debts.name, expected.size, found.total)
        }
    }
}
