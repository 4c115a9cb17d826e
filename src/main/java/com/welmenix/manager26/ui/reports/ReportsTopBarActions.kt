/*
 * Adds a refresh icon button to a top bar row; the button reloads the report through the view
 * model and is disabled while a load is running.
 */
package com.welmenix.manager26.ui.reports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
fun RowScope.ReportsTopBarActions(
    viewModel: ReportsViewModel,
    state: State<ReportsUiState>,
) {
    // Keying remember on the view model keeps one onClick reference across recompositions.
    val refresh = remember(viewModel) { viewModel::refresh }
    IconButton(
        onClick = refresh,
        enabled = !state.value.isLoading,
    ) {
        Icon(Icons.Filled.Refresh, contentDescription = null, tint = Color.White)
    }
}
