/*
 * Immutable home screen state, starting in loading with no designation, dashboard, offline flag or
 * error key.
 */
package com.welmenix.manager26.ui.home

import com.welmenix.manager26.data.api.DashboardResponse

data class HomeUiState(
    val designation: String = "",
    val dashboard: DashboardResponse? = null,
    val isLoading: Boolean = true,
    val isOffline: Boolean = false,
    val lanConnected: Boolean = false,
    val errorKey: String? = null
)
