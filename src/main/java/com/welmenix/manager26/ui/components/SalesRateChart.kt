/*
 * Draws a bordered card with a title, a subtitle and a row of vertical bars, one per point, each
 * with its label beneath. Every bar is scaled against the largest sales value, so the tallest
 * reaches 90dp and the others are proportional to it.
 */
package com.welmenix.manager26.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welmenix.manager26.data.api.SalesRatePoint
import com.welmenix.manager26.ui.theme.AccentBlack
import com.welmenix.manager26.ui.theme.BorderGray
import com.welmenix.manager26.ui.theme.TextPrimary
import com.welmenix.manager26.ui.theme.TextSecondary

@Composable
fun SalesRateChart(title: String, subtitle: String, points: List<SalesRatePoint>, modifier: Modifier = Modifier) {
    // With no points nothing is drawn, not even the title; this also keeps maxOf from throwing on
    // an empty list.
    if (points.isEmpty()) return
    // Clamped to 1 so an all-zero series divides by 1 rather than 0, and every bar then falls to
    // the minimum height.
    val max = points.maxOf { it.sales }.coerceAtLeast(1)
    Column(
        modifier
            .fillMaxWidth()
            .border(1.dp, BorderGray)
            .background(MaterialTheme.colorScheme.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, fontSize = 14.sp, color = TextPrimary)
        Text(subtitle, fontSize = 11.sp, color = TextSecondary, modifier = Modifier.padding(bottom = 12.dp))
        // Bottom alignment puts each bar-and-label column on a shared floor, so bars of different
        // heights line up; the 120dp leaves room for the 90dp maximum bar plus its label.
        Row(
            Modifier.fillMaxWidth().height(120.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            points.forEach { p ->
                // Bar height scales to the largest value, with a minimum so empty bars stay visible
                val h = 90.dp * (p.sales.toFloat() / max)
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    // For example, 30 sales against a max of 60 gives 45dp, while zero or negative
                    // sales end at the 4dp floor.
                    Box(Modifier.width(22.dp).height(h.coerceAtLeast(4.dp)).background(AccentBlack))
                    Text(p.label, fontSize = 10.sp, color = TextSecondary, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
    }
}
