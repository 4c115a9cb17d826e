/*
 * Renders a read-only financial report screen in Jetpack Compose from state held by a
 * ReportsViewModel. ReportsScreen gets that view model through a factory built from the repository
 * and designation, collects its uiState, and picks one body below a fixed subtitle: a spinner, an
 * error message, or the report. Once a report exists it stays on screen during later loads or
 * errors, with an offline note when the state says so. ReportsContent turns a FinancialReportData
 * into three KPI cards and two breakdown sections, built from the private card and row
 * composables. reportErrorMessage maps the state's error keys to localized text.
 */
package com.welmenix.manager26.ui.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.welmenix.manager26.R
import com.welmenix.manager26.data.api.FinancialReportData
import com.welmenix.manager26.data.repository.ShopRepository
import com.welmenix.manager26.ui.components.ManagerTopBar
import com.welmenix.manager26.ui.theme.DangerRed
import com.welmenix.manager26.ui.theme.SuccessGreen
import com.welmenix.manager26.ui.theme.SurfaceGray
import com.welmenix.manager26.ui.theme.TextSecondary
import com.welmenix.manager26.util.Formatters

@Composable
fun ReportsScreen(
    repository: ShopRepository,
    designation: String,
    onBack: () -> Unit = {},
    contentPadding: PaddingValues = PaddingValues(),
) {
    // viewModel() returns the instance already stored for this owner, so the factory, and the
    // repository and designation it carries, are only used the first time; a later change to these
    // arguments does not rebuild the view model.
    val viewModel: ReportsViewModel = viewModel(
        factory = ReportsViewModel.Factory(repository, designation),
    )
    // The State object itself is handed to ReportsTopBarActions, while the delegated uiState below
    // is what this body reads, so recomposition here follows each new state value.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder

    Scaffold(
        topBar = {
            ManagerTopBar(
                title = stringResource(R.string.reports_title),
                onBack = onBack,
                actions = {
                    ReportsTopBarActions(
                        viewModel = viewModel,
                        state = uiStateHolder,
                    )
                },
            )
        },
        containerColor = SurfaceGray,
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(contentPadding)
                .padding(horizontal = 16.dp),
        ) {
            // The subtitle is drawn in every state, so the spinner or error appears beneath it
            // rather than replacing the whole column.
            Text(
                text = stringResource(R.string.reports_financial_subtitle),
                modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
                color = TextSecondary,
                fontSize = 13.sp,
            )

            // The offline note only appears alongside a report; without one, the error or spinner
            // branch below is shown instead.
            if (uiState.isOffline && uiState.report != null) {
                Text(
                    text = stringResource(R.string.reports_offline_data),
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = TextSecondary,
                    fontSize = 11.sp,
                )
            }

            when {
                // Branch order matters: a load with no report shows the spinner, but a refresh
                // while a report exists falls through to the report. If nothing is loading, there
                // is no error and there is no report, no branch matches and only the subtitle is
                // shown.
                uiState.isLoading && uiState.report == null -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator()
                    }
                }
                // An error is only shown when there is no report to fall back on. The !! is needed
                // because Kotlin cannot smart-cast a property read through a delegated local; the
                // null check on this same line covers it.
                uiState.errorKey != null && uiState.report == null -> {
                    Text(
                        text = reportErrorMessage(uiState.errorKey!!),
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                uiState.report != null -> ReportsContent(report = uiState.report!!)
            }
        }
    }
}

/**
 * Fills the remaining height with a vertically scrolling column, so the cards and sections can
 * exceed the screen on small devices.
 */
@Composable
private fun ReportsContent(report: FinancialReportData) {
    // spacedBy adds 12dp between every child, including the Spacers below, so each Spacer's height
    // is added on top of that spacing.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ReportKpiCard(
            title = stringResource(R.string.reports_total_capital),
            value = Formatters.formatCurrency(report.totalCompanyCapital),
            formula = stringResource(R.string.reports_total_capital_formula),
            valueColor = MaterialTheme.colorScheme.onSurface,
        )
        ReportKpiCard(
            title = stringResource(R.string.reports_total_expenses),
            value = Formatters.formatCurrency(report.totalAllExpenses),
            formula = stringResource(R.string.reports_total_expenses_formula),
            valueColor = DangerRed,
        )
        // Zero counts as a gain: a net revenue of 0 is drawn green, while -50 is drawn red. This
        // card alone is highlighted, which gives it the dark background.
        ReportKpiCard(
            title = stringResource(R.string.reports_net_revenue),
            value = Formatters.formatCurrency(report.netRevenue),
            formula = stringResource(R.string.reports_net_formula),
            valueColor = if (report.netRevenue >= 0) SuccessGreen else DangerRed,
            highlighted = true,
        )

        // With the 12dp spacing on both sides, this leaves a 28dp gap (12 + 4 + 12) between the
        // KPI cards and the first section.
        Spacer(Modifier.height(4.dp))

        ReportSectionCard(title = stringResource(R.string.reports_income_sources)) {
            ReportBreakdownRow(
                label = stringResource(R.string.reports_capital_injected),
                description = stringResource(R.string.reports_capital_injected_desc),
                value = Formatters.formatCurrency(report.capitalInjected),
            )
            ReportBreakdownRow(
                label = stringResource(R.string.reports_total_sales),
                description = stringResource(R.string.reports_total_sales_desc),
                value = Formatters.formatCurrency(report.totalSales),
            )
            ReportBreakdownRow(
                label = stringResource(R.string.reports_stock_purchase_ht),
                description = stringResource(R.string.reports_stock_purchase_ht_desc),
                value = Formatters.formatCurrency(report.stockPurchaseValueHt),
            )
        }

        ReportSectionCard(title = stringResource(R.string.reports_expenses_breakdown)) {
            ReportBreakdownRow(
                label = stringResource(R.string.reports_total_purchases),
                description = stringResource(R.string.reports_total_purchases_desc),
                value = Formatters.formatCurrency(report.totalPurchases),
            )
            ReportBreakdownRow(
                label = stringResource(R.string.reports_operational_expenses),
                description = stringResource(R.string.reports_operational_expenses_desc),
                value = Formatters.formatCurrency(report.operationalExpenses),
            )
            ReportBreakdownRow(
                label = stringResource(R.string.reports_worker_payments),
                description = stringResource(R.string.reports_worker_payments_desc),
                value = Formatters.formatCurrency(report.workerPayments),
            )
            // The taxes row is hidden when totalTaxes is zero or negative. Every other row is
            // shown even when its amount is zero.
            if (report.totalTaxes > 0) {
                ReportBreakdownRow(
                    label = stringResource(R.string.reports_taxes),
                    description = stringResource(R.string.reports_taxes_desc),
                    value = Formatters.formatCurrency(report.totalTaxes),
                )
            }
            ReportBreakdownRow(
                label = stringResource(R.string.reports_zakat_paid),
                description = stringResource(R.string.reports_zakat_paid_desc),
                value = Formatters.formatCurrency(report.zakatPaid),
            )
        }

        // Gives trailing room after the last section, so it does not sit against the bottom edge
        // when scrolled to the end.
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Shows a title, a large value and a formula line. When highlighted is true, the background turns
 * dark and the formula uses a different colour so it stays readable. The title keeps TextSecondary
 * and the value keeps the caller's colour in both cases.
 */
@Composable
private fun ReportKpiCard(
    title: String,
    value: String,
    formula: String,
    valueColor: Color,
    highlighted: Boolean = false,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (highlighted) Color(0xFF202223) else MaterialTheme.colorScheme.surface)
            .padding(16.dp),
    ) {
        Text(
            text = title,
            color = TextSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        Text(
            text = value,
            modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
            color = valueColor,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = formula,
            color = if (highlighted) Color(0xFF8C9196) else TextSecondary,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
    }
}

/**
 * Draws a card with a tinted header strip holding the title, then runs the content slot in a
 * padded column that puts 8dp between its children, so callers only supply rows.
 */
@Composable
private fun ReportSectionCard(
    title: String,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface),
    ) {
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFFAFBFB))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            content()
        }
    }
}

/**
 * Puts a label and its description on the left and the formatted amount on the right, all on the
 * SurfaceGray background.
 */
@Composable
private fun ReportBreakdownRow(
    label: String,
    description: String,
    value: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(SurfaceGray)
            .padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width left over after the value is measured, so
        // long descriptions wrap instead of pushing the amount off the row.
        Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
            Text(
                text = label,
                fontWeight = FontWeight.SemiBold,
                fontSize = 13.sp,
            )
            Text(
                text = description,
                color = TextSecondary,
                fontSize = 11.sp,
                lineHeight = 14.sp,
            )
        }
        Text(
            text = value,
            fontWeight = FontWeight.SemiBold,
            fontSize = 13.sp,
        )
    }
}

@Composable
private fun reportErrorMessage(key: String): String = when (key) {
    "offline_only", "offline_db_missing" -> stringResource(R.string.error_offline_db_missing)
    "offline_db_read" -> stringResource(R.string.error_offline_db_read)
    "api_not_deployed" -> stringResource(R.string.reports_error_api)
    "empty" -> stringResource(R.string.reports_error_empty)
    "network" -> stringResource(R.string.reports_error_network)
    else -> stringResource(R.string.reports_error_generic)
}
