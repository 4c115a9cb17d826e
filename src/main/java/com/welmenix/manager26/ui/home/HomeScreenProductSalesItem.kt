/*
 * Shows the product sales chart as one lazy-list item, and nothing at all when the dashboard has
 * no product sales. The dashboard is fixed at construction, and invoke needs a LazyItemScope
 * receiver.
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
import com.welmenix.manager26.ui.components.ProductSalesChart

internal class HomeScreenProductSalesItem(
    private val dashboard: DashboardResponse?
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // takeIf maps an empty list to null, so a null dashboard, a null list and an empty list
        // all skip the chart instead of drawing an empty one.
        val productSalesData = dashboard?.productSales?.takeIf { it.isNotEmpty() }
        if (productSalesData != null) {
            ProductSalesChart(
                title    = stringResource(R.string.chart_product_sales),
                subtitle = stringResource(R.string.chart_product_sales_sub),
                items    = productSalesData,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }
    }
}
