/*
 * Keeps a paged, searchable list of modules for one designation and kind, exposed as a single
 * StateFlow of UI state. Every load goes through loadPage, which cancels the running load so only
 * the newest request writes results. Search input stores the query, shows a local preview, then
 * loads page one after a short debounce. Repository refresh epochs reload the current page.
 */
package com.welmenix.manager26.ui.modules

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.welmenix.manager26.data.repository.ModuleListResult
import com.welmenix.manager26.data.repository.ShopRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ModuleListViewModel(
    private val repository: ShopRepository,
    private val designation: String,
    private val kind: ModuleDataKind
) : ViewModel() {

    /**
     * Starts as loading because init begins the first page load at once.
     */
    private val _uiState = MutableStateFlow(ModuleListUiState(isLoading = true))
    val uiState: StateFlow<ModuleListUiState> = _uiState.asStateFlow()

    /**
     * Each job field holds at most one running coroutine, and starting a new one cancels the old.
     */
    private var loadJob: Job? = null
    private var searchJob: Job? = null

    init {
        loadPage(1)
        viewModelScope.launch {
            // Reload the current page whenever the repository data changes, skipping the initial value.
            repository.dataRefreshEpochFlow.drop(1).collect {
                // Clamped so a stored page of 0 still reloads page 1.
                loadPage(_uiState.value.page.coerceAtLeast(1))
            }
        }
    }

    fun onSearchChange(value: String) {
        _uiState.update { it.copy(search = value) }
        // Cancelling here means fast typing reaches the repository only once typing pauses for
        // SEARCH_DEBOUNCE_MS. For example, typing "abc" quickly gives a single fetch for "abc".
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            val normalized = value.trim()
            // A blank query loads page 1 at once, with no preview and no debounce.
            if (normalized.isEmpty()) {
                loadPage(1)
                return@launch
            }
            _uiState.update { it.copy(isSearching = true) }
            // Show local results right away, then load from the repository after the debounce.
            repository.previewModuleListLocal(designation, kind, normalized, 1)?.let { preview ->
                _uiState.update {
                    it.copy(
                        items = preview.items.orEmpty(),
                        total = preview.total,
                        page = 1,
                        isOffline = true,
                        errorKey = null
                    )
                }
            }
            delay(SEARCH_DEBOUNCE_MS)
            loadPage(1)
        }
    }

    fun search() {
        // Skips the debounce by dropping any pending search job.
        searchJob?.cancel()
        loadPage(1)
    }

    fun refresh() {
        // Keeps the current page and sets isRefreshing instead of isSearching.
        loadPage(_uiState.value.page, pullToRefresh = true)
    }

    fun nextPage() {
        val state = _uiState.value
        // Ignored while a load runs, so paging cannot stack requests.
        if (state.hasNextPage && !state.isLoading) {
            loadPage(state.page + 1)
        }
    }

    fun previousPage() {
        val state = _uiState.value
        if (state.hasPreviousPage && !state.isLoading) {
            loadPage(state.page - 1)
        }
    }

    private fun loadPage(targetPage: Int, pullToRefresh: Boolean = false) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val current = _uiState.value
            val page = targetPage.coerceAtLeast(1)
            // The query comes from state at launch time, so search must already be stored before
            // loadPage is called.
            val query = current.search.trim()
            val hasSearch = query.isNotEmpty()
            // The error is cleared for page 1 or a refresh. Moving to page 3 keeps an earlier
            // error until that load succeeds.
            _uiState.update { it.copy(isLoading = true, isSearching = hasSearch && !pullToRefresh, isRefreshing = pullToRefresh, errorKey = if (page != 1 && !pullToRefresh) it.errorKey else null) }
            try {
                when (val result = repository.fetchModuleList(designation, kind, page, query.ifBlank { null }, false)) {
                    is ModuleListResult.Success -> {
                        _uiState.update {
                            it.copy(
                                items = result.data.items.orEmpty(),
                                total = result.data.total,
                                page = page,
                                isOffline = result.fromCache,
                                errorKey = null
                            )
                        }
                    }
                    is ModuleListResult.Error -> {
                        // Items and page stay unchanged, so a failed next page leaves the previous
                        // page on screen.
                        _uiState.update { it.copy(errorKey = result.message) }
                    }
                }
            } finally {
                // Runs on success or error, so the loading, searching and refreshing flags are
                // reset. A load cancelled by a newer one leaves them to that newer load.
                if (isActive) _uiState.update { it.copy(isLoading = false, isSearching = false, isRefreshing = false) }
            }
        }
    }

    class Factory(
        private val repository: ShopRepository,
        private val designation: String,
        private val kind: ModuleDataKind
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ModuleListViewModel(repository, designation, kind) as T
    }

    private companion object {
        const val SEARCH_DEBOUNCE_MS = 220L
    }
}
