/*
 * Draws a full-width, tinted row holding one small bold label in the accent colors, letting
 * callers add outer layout through modifier. Styling is applied after the caller's modifier, so
 * width, background and padding always wrap whatever the caller passes.
 */
package com.welmenix.manager26.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welmenix.manager26.R
import com.welmenix.manager26.ui.theme.AccentBlack
import com.welmenix.manager26.ui.theme.AccentLight

@Composable
fun SyncBadge(
    lanConnected: Boolean,
    cloudConnected: Boolean,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(AccentLight)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label text depends only on cloudConnected: true shows the up-to-date string, false
        // shows the pending string, both read from string resources.
        Text(
            text = if (cloudConnected) stringResource(R.string.common_cloud_up_to_date) else stringResource(R.string.common_cloud_pending),
            color = AccentBlack,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
