/*
 * Renders a bordered card with a title, a subtitle and one row per ProductSalesPoint, each row
 * showing the product name, a coloured bar for its share and the formatted percentage at the
 * right. Each item's colour string goes through parseColor, which falls back to SuccessGreen. An
 * empty list draws nothing at all.
 */
package com.welmenix.manager26.ui.components

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welmenix.manager26.data.api.ProductSalesPoint
import com.welmenix.manager26.ui.theme.BorderGray
import com.welmenix.manager26.ui.theme.SuccessGreen
import com.welmenix.manager26.ui.theme.TextPrimary
import com.welmenix.manager26.ui.theme.TextSecondary
import com.welmenix.manager26.util.Formatters

@Composable
fun ProductSalesChart(
    title: String,
    subtitle: String,
    items: List<ProductSalesPoint>,
    modifier: Modifier = Modifier
) {
    // Returning before any layout hides the title and subtitle too, so callers that want an
    // empty-state message must show it themselves.
    if (items.isEmpty()) return
    // Border and background come before padding, so the 16dp inset sits inside the border and is
    // filled with the surface colour.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, BorderGray)
            .background(MaterialTheme.colorScheme.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = TextPrimary,
            fontSize = 14.sp
        )
        Text(
            text = subtitle,
            modifier = Modifier.padding(bottom = 12.dp),
            color = TextSecondary,
            fontSize = 11.sp
        )
        // Rows follow list order with no sorting, and bars are scaled against 100 rather than
        // against the largest item.
        items.forEach { item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives the name and bar whatever width the percentage text leaves, so
                // long names cannot push the percentage out of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = item.name,
                        color = TextPrimary,
                        fontSize = 13.sp
                    )
                    // Percentage is on a 0–100 scale and the indicator expects a 0–1 fraction, so
                    // 42 becomes 0.42.
                    LinearProgressIndicator(
                        progress = { item.percentage / 100f },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 6.dp),
                        color = parseColor(item.color)
                    )
                }
                Text(
                    text = Formatters.formatPercent(item.percentage),
                    modifier = Modifier.padding(start = 8.dp),
                    fontSize = 12.sp
                )
            }
        }
    }
}

// Falls back to the default accent colour when the hex value is missing or invalid.
private fun parseColor(hex: String?): Color {
    // Null or blank values skip parsing and go straight to the fallback.
    if (hex.isNullOrBlank()) return SuccessGreen
    return try {
        // The platform parser turns "#RRGGBB" or "#AARRGGBB" into an ARGB int, so "#FF0000" gives
        // opaque red.
        Color(AndroidColor.parseColor(hex))
    } catch (e: Throwable) {
        // A malformed value such as "#12345" throws inside the parser and ends up here.
        SuccessGreen
    }
}
