/*
 * Lays out the dashboard stats as a two-column grid of cards inside one lazy-list item, and emits
 * nothing when buildStatItems returns an empty list. Every card gets the same animationKey from
 * construction, plus its own position in the flat list as staggerIndex.
 */
package com.welmenix.manager26.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welmenix.manager26.data.api.DashboardResponse
import com.welmenix.manager26.ui.components.AnimatedStatCard

internal class HomeScreenStatsItem(
    private val dashboard: DashboardResponse?,
    private val animationKey: Int
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val statItems = buildStatItems(dashboard?.stats)
        if (statItems.isNotEmpty()) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // chunked(2) gives rows of two, with one item in the last row when the count is
                // odd; for example, five items give rows of sizes 2, 2 and 1.
                statItems.chunked(2).forEachIndexed { rowIdx, rowItems ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // rowIdx * 2 + colIdx gives back each item's index in statItems, because
                        // every earlier row holds exactly two items; for example, row 2, column 0
                        // gives 4.
                        rowItems.forEachIndexed { colIdx, item ->
                            AnimatedStatCard(
                                label = stringResource(item.labelRes),
                                targetValue = item.targetValue,
                                accent = item.color,
                                animationKey = animationKey,
                                modifier = Modifier.weight(1f),
                                isCurrency = item.isCurrency,
                                isInteger = item.isInteger,
                                staggerIndex = rowIdx * 2 + colIdx
                            )
                        }
                        // If odd number of items, fill single-item row with empty space
                        if (rowItems.size == 1) {
                            // Its weight of 1f matches the card's weight, so a lone card keeps
                            // half the row width, the same as the cards in full rows.
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}
