/*
 * Computes page counts and 1-based item ranges for lists paged locally; an empty list still counts
 * as one page.
 */
package com.welmenix.manager26.data

/**
 * Pagination locale des listes, par pages de PAGE_SIZE éléments.
 */
object ListPagination {
    const val PAGE_SIZE = 10

    fun totalPages(totalItems: Int): Int {
        if (totalItems <= 0) return 1
        // Rounds up: 25 items give (25 + 9) / 10 = 3 pages, and page 3 then spans items 21 to 25.
        return (totalItems + PAGE_SIZE - 1) / PAGE_SIZE
    }

    fun rangeStart(page: Int, itemsOnPage: Int, totalItems: Int): Int =
        if (totalItems == 0 || itemsOnPage == 0) 0 else (page - 1) * PAGE_SIZE + 1

    fun rangeEnd(page: Int, itemsOnPage: Int, totalItems: Int): Int =
        if (totalItems == 0 || itemsOnPage == 0)
            0
        else
            minOf(page * PAGE_SIZE, totalItems)
}
