/*
 * Checks DemoDataProvider's built-in data without any server: a search narrows the client list
 * before pages are cut, and a sales document row opens a preview titled with that row's number and
 * naming its client.
 */
package com.welmenix.manager26.data.demo

import com.welmenix.manager26.ui.modules.ModuleDataKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DemoDataProviderTest {
    @Test
    fun searchFiltersBeforePaging() {
        // Lowercase cl-1007 finds CL-1007, so the search ignores case, and page 2 of this one-item
        // result is empty.
        val found = DemoDataProvider.moduleList(ModuleDataKind.CLIENTS, 1, "cl-1007")
        assertEquals(listOf("CL-1007"), found.items!!.map { it.code })
        assertEquals(1, found.total)
        assertTrue(DemoDataProvider.moduleList(ModuleDataKind.CLIENTS, 2, "cl-1007").items!!.isEmpty())
    }

    @Test
    fun documentRowOpensThePreviewOfTheSameDocument() {
        listOf(ModuleDataKind.SALES_INVOICES to "Facture de Vente", ModuleDataKind.SALES to "Ticket").forEach { (kind, title) ->
            val row = DemoDataProvider.moduleList(kind, 1, null).items!![3]
            val preview = DemoDataProvider.salesPreview(kind, row.id)
            assertEquals("$title ${row.invoiceNumber}", preview.title)
            assertTrue(preview.html.contains(row.clientName!!))
        }
    }
}
