/*
 * Renders the home dashboard from the view model's UI state as one scrollable list: a sync badge,
 * a header with status and refresh, then the stats, sales-rate and product-sales sections. Until a
 * first dashboard exists, a loading spinner replaces the whole list. After that, the list stays on
 * screen during reloads and errors, and the header reports the state instead. Refreshing is sent
 * back to the view model, whose new state flows in again through uiState. buildStatItems turns the
 * dashboard counters into a fixed set of stat cards.
 */
package com.welmenix.manager26.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welmenix.manager26.R
import com.welmenix.manager26.data.api.DashboardResponse
import com.welmenix.manager26.data.api.DashboardStats
import com.welmenix.manager26.ui.components.SyncBadge
import com.welmenix.manager26.ui.theme.AccentBlack
import com.welmenix.manager26.ui.theme.Amber
import com.welmenix.manager26.ui.theme.Brown
import com.welmenix.manager26.ui.theme.CardWhite
import com.welmenix.manager26.ui.theme.DangerRed
import com.welmenix.manager26.ui.theme.InfoBlue
import com.welmenix.manager26.ui.theme.Purple
import com.welmenix.manager26.ui.theme.RoseRed
import com.welmenix.manager26.ui.theme.SuccessGreen
import com.welmenix.manager26.ui.theme.SurfaceGray
import com.welmenix.manager26.ui.theme.Teal
import com.welmenix.manager26.ui.theme.TextPrimary
import com.welmenix.manager26.ui.theme.TextSecondary
import com.welmenix.manager26.util.Formatters

@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    animationKey: Int = 0,
    contentPadding: PaddingValues = PaddingValues(0.dp),
) {
    // collectAsState recomposes this screen on every new uiState value, so every section below
    // reads the same snapshot.
    val state by viewModel.uiState.collectAsState()
    val dashboard = state.dashboard

    // Spinner only while the first dashboard load has produced nothing yet
    if (state.isLoading && dashboard == null) {
        Column(
            modifier = Modifier.fillMaxSize().padding(contentPadding),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            CircularProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // Returning early skips the list completely; later reloads with a dashboard already
        // present fall through and keep the old data visible.
        return
    }

    // Cloud counts as connected only when stats are present and no error is set. For example,
    // cached stats with errorKey "network" still show the cloud as disconnected.
    val cloudOk = dashboard?.stats != null && state.errorKey == null
    // Remembered across recompositions so the scroll position survives state updates.
    val listState = rememberLazyListState()

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding)
            .background(SurfaceGray),
        state = listState,
    ) {
        item { SyncBadge(lanConnected = state.lanConnected, cloudConnected = cloudOk) }
        item { DashboardHeader(dashboard = dashboard, state = state, viewModel = viewModel) }
        // Each section wraps a helper built from the possibly null dashboard and calls its invoke
        // in that helper's scope; only the stats section also receives animationKey.
        item { with(HomeScreenStatsItem(dashboard, animationKey)) { invoke() } }
        item { with(HomeScreenSalesRateItem(dashboard)) { invoke() } }
        item { with(HomeScreenProductSalesItem(dashboard)) { invoke() } }
        // Padding equal to the navigation bar insets keeps the last section from ending under the
        // system navigation bar.
        item { Spacer(Modifier.navigationBarsPadding()) }
    }
}

@Composable
private fun DashboardHeader(dashboard: DashboardResponse?, state: HomeUiState, viewModel: HomeViewModel) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.dashboard_title), color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(
                    text = when {
                        state.isLoading -> stringResource(R.string.dashboard_loading)
                        state.isOffline -> stringResource(R.string.dashboard_offline)
                        else -> stringResource(R.string.dashboard_synced)
                    } + (Formatters.formatSyncDateTime(dashboard?.lastSync)?.let { " · $it" } ?: ""),
                    color = TextSecondary,
                    fontSize = 12.sp,
                )
            }
            // Disabled while loading, so this button cannot start a second refresh while one is
            // still running.
            IconButton(onClick = { viewModel.refresh() }, enabled = !state.isLoading) {
                Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.dashboard_refresh), tint = AccentBlack)
            }
        }
        // The error card appears even when a dashboard is shown, so stale data and its error are
        // visible together.
        state.errorKey?.let { key ->
            Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp).background(CardWhite).border(1.dp, DangerRed).padding(12.dp)) {
                Text(stringResource(R.string.dashboard_error_title), color = DangerRed, fontWeight = FontWeight.SemiBold)
                Text(dashboardErrorMessage(key), color = TextPrimary, fontSize = 13.sp)
                Text(stringResource(R.string.dashboard_error_hint), color = TextSecondary, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun dashboardErrorMessage(key: String): String {
    // Unknown keys fall back to the generic server message; "network" reuses the login screen's
    // network string.
    return when (key) {
        "offline_db_missing" -> stringResource(R.string.error_offline_db_missing)
        "offline_db_read" -> stringResource(R.string.error_offline_db_read)
        "api_not_deployed" -> stringResource(R.string.error_api_not_deployed)
        "network" -> stringResource(R.string.login_error_network)
        else -> stringResource(R.string.login_error_server)
    }
}

/**
 * Null stats give an empty list; otherwise there are eight cards in a fixed order. Counts are
 * converted to Double and flagged isInteger so they share one numeric field with the currency
 * amounts, e.g. 42 customers becomes 42.0.
 */
internal fun buildStatItems(stats: DashboardStats?): List<StatItem> {
    if (stats == null) return emptyList()
    return listOf(
        StatItem(R.string.stat_total_customers, stats.totalCustomers.toDouble(), SuccessGreen, isCurrency = false, isInteger = true),
        StatItem(R.string.stat_total_suppliers, stats.totalSuppliers.toDouble(), InfoBlue, isCurrency = false, isInteger = true),
        StatItem(R.string.stat_total_debts, stats.totalDebts, DangerRed, isCurrency = true),
        StatItem(R.string.stat_total_suppliers_debts, stats.totalSuppliersDebts, RoseRed, isCurrency = true),
        StatItem(R.string.stat_today_purchases, stats.todayPurchases, Amber, isCurrency = true),
        StatItem(R.string.stat_today_sales, stats.todaySales, Teal, isCurrency = true),
        StatItem(R.string.stat_total_expenses, stats.totalExpenses, Purple, isCurrency = true),
        StatItem(R.string.stat_zakat_estimate, stats.zakatEstimate, Brown, isCurrency = true),
    )
}
