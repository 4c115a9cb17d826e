/*
 * Shows the sales rate chart as one lazy-list item, drawn only when the stored dashboard has at
 * least one sales rate point.
 */
package com.welmenix.manager26.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welmenix.manager26.R
import com.welmenix.manager26.data.api.DashboardResponse
import com.welmenix.manager26.ui.components.SalesRateChart

internal class HomeScreenSalesRateItem(
    private val dashboard: DashboardResponse?
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A null dashboard, a null salesRate or an empty list all end up null here, so each of
        // them renders nothing.
        val salesRateData = dashboard?.salesRate?.takeIf { it.isNotEmpty() }
        if (salesRateData != null) {
            SalesRateChart(
                title    = stringResource(R.string.chart_sales_rate),
                subtitle = stringResource(R.string.chart_sales_rate_sub),
                points   = salesRateData,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }
    }
}
