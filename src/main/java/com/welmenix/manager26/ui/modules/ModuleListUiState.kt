/*
 * Holds one module list screen's state: the current page of items, the total count, search text,
 * loading and offline flags, and an error key. The page range and navigation values are computed
 * on each read from total, page and items.size through ListPagination.
 */
package com.welmenix.manager26.ui.modules

import com.welmenix.manager26.data.ListPagination
import com.welmenix.manager26.data.api.ModuleListItem

data class ModuleListUiState(
    val items: List<ModuleListItem> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val search: String = "",
    val isLoading: Boolean = false,
    val isSearching: Boolean = false,
    val isRefreshing: Boolean = false,
    val isOffline: Boolean = false,
    val errorKey: String? = null,
) {
    val totalPages: Int get() = ListPagination.totalPages(total)
    val rangeStart: Int get() = ListPagination.rangeStart(page, items.size, total)
    val rangeEnd: Int get() = ListPagination.rangeEnd(page, items.size, total)
    val hasNextPage: Boolean get() = page < totalPages
    /**
     * Pages count from 1, as the default shows, so page 1 reports no previous page.
     */
    val hasPreviousPage: Boolean get() = page > 1
}
