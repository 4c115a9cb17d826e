/*
 * Drives the home screen state by loading the dashboard through the repository. It waits for the
 * first non-null designation, then does an initial load, and reloads after each later emission of
 * the repository's refresh epoch. Every finished load replaces the whole state, so fields it does
 * not pass, such as lanConnected, go back to their defaults.
 */
package com.welmenix.manager26.ui.home

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.welmenix.manager26.data.repository.DashboardResult
import com.welmenix.manager26.data.repository.ShopRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = ShopRepository(application)

    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // Suspends until a non-null designation arrives; only that first value is used, so
            // later changes are not picked up here.
            val designation = repository.designationFlow.filterNotNull().first()
            _uiState.value = _uiState.value.copy(designation = designation)
            // Must come after storing the designation, since refresh returns early while it is
            // blank.
            refresh(forceNetwork = false)
        }

        viewModelScope.launch {
            // drop(1) skips the first emission so only later epochs trigger a reload; the first
            // coroutine handles the initial load.
            repository.dataRefreshEpochFlow
                .drop(1)
                .collect {
                    refresh(forceNetwork = false)
                }
        }
    }

    /**
     * Defaults to forcing the network, unlike the automatic loads in init, which pass false.
     */
    fun refresh(forceNetwork: Boolean = true) {
        val designation = _uiState.value.designation
        if (designation.isBlank()) return

        viewModelScope.launch {
            // Copies the old state so the current dashboard stays visible while loading, and
            // clears any previous error.
            _uiState.value = _uiState.value.copy(isLoading = true, errorKey = null)
            val result = repository.fetchDashboard(designation, forceNetwork)
            when (result) {
                is DashboardResult.Success -> {
                    // Data served from cache marks the screen offline.
                    _uiState.value = HomeUiState(
                        designation = designation,
                        dashboard = result.data,
                        isLoading = false,
                        isOffline = result.fromCache,
                    )
                }
                is DashboardResult.Error -> {
                    // With cached data the screen shows it as offline and no error key. Only when
                    // nothing is cached is the message exposed as errorKey.
                    _uiState.value = HomeUiState(
                        designation = designation,
                        dashboard = result.cached,
                        isLoading = false,
                        isOffline = result.cached != null,
                        errorKey = if (result.cached == null) result.message else null,
                    )
                }
            }
        }
    }
}
