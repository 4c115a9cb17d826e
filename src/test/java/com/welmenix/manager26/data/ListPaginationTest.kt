package com.welmenix.manager26.data

import org.junit.Assert.assertEquals
import org.junit.Test

class ListPaginationTest {
    @Test
    fun pageCountRoundsUpAndNeverDropsBelowOne() {
        mapOf(-3 to 1, 0 to 1, 1 to 1, 10 to 1, 11 to 2, 25 to 3).forEach { (items, pages) ->
            assertEquals("items=$items", pages, ListPagination.totalPages(items))
        }
    }

    @Test
    fun rangeCoversThePageAndStopsAtTheTotal() {
        // (page, items on page, total) to the "start–end of total" shown under a list
        val cases = mapOf(
            Triple(1, 10, 25) to (1 to 10),
            Triple(3, 5, 25) to (21 to 25),
            Triple(1, 0, 0) to (0 to 0),
            // a page past the end, e.g. after the list shrank on reload
            Triple(4, 0, 25) to (0 to 0),
        )
        cases.forEach { (args, range) ->
            val (page, onPage, total) = args
            assertEquals("$args", range, ListPagination.rangeStart(page, onPage, total) to ListPagination.rangeEnd(page, onPage, total))
        }
    }
}
