/*
 * Loads the financial report for the trimmed designation into a state flow, once at creation and
 * again on each later value of the repository's refresh epoch flow. Each load first marks the
 * state as loading, then replaces it entirely with a success state or an error state. A blank
 * designation yields an error state without any fetch. The Factory builds the view model from a
 * repository and a designation.
 */
package com.welmenix.manager26.ui.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.welmenix.manager26.data.repository.FinancialReportResult
import com.welmenix.manager26.data.repository.ShopRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Logique de chargement du rapport financier.
 */
class ReportsViewModel(
    private val repository: ShopRepository,
    private val designation: String,
) : ViewModel() {

    /**
     * Only this class writes the state; screens observe the read-only view.
     */
    private val _uiState = MutableStateFlow(ReportsUiState())
    val uiState: StateFlow<ReportsUiState> = _uiState.asStateFlow()

    init {
        refresh()
        viewModelScope.launch {
            // Ignore la valeur courante de l'époque ; recharge à chaque changement suivant.
            repository.dataRefreshEpochFlow.drop(1).collect {
                refresh()
            }
        }
    }

    fun refresh() {
        val name = designation.trim()
        if (name.isEmpty()) {
            _uiState.value = ReportsUiState(isLoading = false, errorKey = "empty")
            return
        }
        viewModelScope.launch {
            // Using copy keeps the previous report and offline flag visible during the reload
            // while clearing any old error.
            _uiState.value = _uiState.value.copy(isLoading = true, errorKey = null)
            when (val result = repository.fetchFinancialReport(name, false)) {
                is FinancialReportResult.Success -> _uiState.value = ReportsUiState(
                    report = result.data,
                    isLoading = false,
                    isOffline = result.fromCache,
                )
                is FinancialReportResult.Error -> _uiState.value = ReportsUiState(
                    isLoading = false,
                    isOffline = true,
                    errorKey = result.message,
                )
            }
        }
    }

    class Factory(
        private val repository: ShopRepository,
        private val designation: String,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ReportsViewModel(repository, designation) as T
        }
    }
}
