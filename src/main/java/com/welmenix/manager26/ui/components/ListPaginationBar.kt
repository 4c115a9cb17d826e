/*
 * Draws a stateless, bordered pagination footer for paged lists: a range line on top, then a row
 * with the previous button, the page indicator and the next button. The caller supplies every
 * number and answers the two callbacks by loading another page.
 */
package com.welmenix.manager26.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welmenix.manager26.R
import com.welmenix.manager26.ui.theme.AccentBlack
import com.welmenix.manager26.ui.theme.BorderGray
import com.welmenix.manager26.ui.theme.CardWhite
import com.welmenix.manager26.ui.theme.TextSecondary

/**
 * Shows "rangeStart–rangeEnd of total" and page/totalPages between the previous and next buttons.
 * Both buttons are disabled while [loading], and at the first or last page.
 */
@Composable
fun ListPaginationBar(
    page: Int,
    totalPages: Int,
    total: Int,
    rangeStart: Int,
    rangeEnd: Int,
    loading: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(CardWhite)
            .border(1.dp, BorderGray)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // rangeStart, rangeEnd and total are passed as the first, second and third format
        // arguments.
        Text(
            stringResource(R.string.module_pagination_range, rangeStart, rangeEnd, total),
            color = TextSecondary,
            fontSize = 12.sp,
        )
        // SpaceBetween pushes the two buttons to the edges and leaves the indicator centred
        // between them.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // page is 1-based, so the previous button is disabled on page 1.
            OutlinedButton(onClick = onPrevious, enabled = !loading && page > 1, shape = RectangleShape) {
                Text(stringResource(R.string.pagination_previous), color = AccentBlack)
            }
            Text(
                stringResource(R.string.module_page_indicator, page, totalPages),
                color = AccentBlack,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // With totalPages 0 and page 1, page < totalPages is false, so next is disabled too;
            // the indicator still receives 1 and 0.
            OutlinedButton(onClick = onNext, enabled = !loading && page < totalPages, shape = RectangleShape) {
                Text(stringResource(R.string.pagination_next), color = AccentBlack)
            }
        }
    }
}
