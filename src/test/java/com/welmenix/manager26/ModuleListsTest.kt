/*
 * Each test starts logged in as boutique_centre, opens a module's hub card and works its list
 * through the shared search field and row clicks, checking the counts, pages and detail dialogs
 * that the stub's data yields. search replaces the text of the single node that accepts text and
 * submits with the IME action; it fails if a screen shows more than one such node. open waits for
 * the row, then clicks the clickable node bearing that text, skipping the search field, which may
 * hold the same words.
 */
package com.welmenix.manager26

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import com.welmenix.manager26.data.repository.ClientDetailsResult
import com.welmenix.manager26.ui.modules.ModuleId
import com.welmenix.manager26.util.Formatters
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** The module lists of the stub's boutique_centre: clients, suppliers (J8, J9), products (J10), services, repairs, planning (J11). */
class ModuleListsTest : AppTest() {
    @Before
    fun logIn() {
        launch()
        loginAs("boutique_centre")
    }

    private fun search(text: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNode(hasSetTextAction()).performImeAction()
    }

    private fun open(row: String) {
        waitForText(row)
        compose.onNode(hasText(row) and hasClickAction() and !hasSetTextAction()).performClick()
    }

    @Test
    fun clientsListPagesSearchesRefreshesAndOpensTheInfoDialog() {
        openModule(ModuleId.CLIENTS, R.string.hub_clients_list_title)
        // The range string takes first, last and total: with 25 clients the first page covers 1 to
        // 10, and Next moves to 11 to 20.
        waitForText(string(R.string.module_pagination_range, 1, 10, 25))
        compose.onNodeWithText(string(R.string.pagination_next)).performClick()
        waitForText(string(R.string.module_pagination_range, 11, 20, 25))
        compose.onNodeWithText("↻").performClick()
        // After the refresh the indicator is expected to read page 2 of 3, since 25 rows at 10 a
        // page make 3 pages and the refresh keeps the current page.
        waitForText(string(R.string.module_page_indicator, 2, 3))
        search("Amine Benali")
        waitForText(string(R.string.module_total_count, 1))
        open("Amine Benali")
        waitForText(string(R.string.client_contact_info))
        waitForText("client1@mail.example")
        // The dialog is closed before searching again, so the search field is reachable.
        compose.onNodeWithText(string(R.string.common_back)).performClick()
        // A search that matches no client shows the empty-list message.
        search("zzzz")
        waitForText(string(R.string.module_empty))
    }

    @Test
    fun clientsSituationShowsDebtsAndThePaymentsHistory() {
        openModule(ModuleId.CLIENTS, R.string.hub_clients_situation_title)
        waitForText(string(R.string.module_total_count, 8))
        open("Amine Mansouri")
        waitForText(string(R.string.client_total_due, Formatters.formatCurrency(3_270.0)))
        waitForText(string(R.string.client_payment_history))
        // The repository is asked directly for client 9999 and must return this error value for
        // it.
        assertEquals(
            ClientDetailsResult.Error("offline_db_missing"),
            runBlocking { repository.fetchClientDetails("boutique_centre", 9_999) },
        )
    }

    @Test
    fun suppliersListAndSituationOpenTheirDialogs() {
        openModule(ModuleId.SUPPLIERS, R.string.hub_suppliers_list_title)
        waitForText(string(R.string.module_total_count, 12))
        open("Atlas Accessoires Alger")
        waitForText(string(R.string.supplier_contact_info))
        waitForText("16/00-0013204B19") // the RC, which only the loaded details carry
        compose.onNodeWithText(string(R.string.common_close)).performClick()
        // Back returns to the suppliers hub, where the situation card is clicked without going
        // through the drawer again.
        clickBack()
        compose.onNodeWithText(string(R.string.hub_suppliers_situation_title)).performClick()
        // The list row's short due label and the dialog's total both show the same 21,600.
        waitForText(string(R.string.supplier_list_due_short, Formatters.formatCurrency(21_600.0)))
        open("Atlas Accessoires Alger")
        waitForText(string(R.string.supplier_total_due, Formatters.formatCurrency(21_600.0)))
        waitForText(string(R.string.supplier_payment_history))
    }

    @Test
    fun productsSearchByTextAndOpenTheDetails() {
        openModule(ModuleId.PRODUCTS, R.string.hub_products_stock_title)
        waitForText(string(R.string.module_total_count, 24))
        // Searching the code finds one product whose shown name is different, so the search covers
        // more than the name; the details then show that code.
        search("BC000003")
        waitForText(string(R.string.module_total_count, 1))
        open("Écouteurs Bluetooth Noir")
        waitForText(string(R.string.product_stock_info))
        waitForText("BC000003")
    }

    @Test
    fun servicesRepairsAndPlanningOpenTheirDetails() {
        openModule(ModuleId.SERVICES, R.string.hub_services_title)
        search("Remplacement écran")
        open("Remplacement écran")
        waitForText(string(R.string.service_base_info))
        compose.onNodeWithText(string(R.string.common_close)).performClick()
        // openModule goes through the drawer, so the services screen need not be left first.
        openModule(ModuleId.MAINTENANCE, R.string.hub_maintenance_title)
        search("iPhone 12")
        // Repairs are searched by device but opened by the client name shown on the row.
        open("Mehdi Haddad")
        waitForText(string(R.string.repair_device_info))
        compose.onNodeWithText(string(R.string.common_close)).performClick()
        openModule(ModuleId.PLANIFICATION, R.string.hub_planning_title)
        search("Nadia Mansouri")
        open("Nadia Mansouri")
        waitForText(string(R.string.planning_schedule_info))
    }
}
