/*
 * Draws the standard screen top bar: a bold title, a back arrow that calls onBack, and any
 * caller-supplied action buttons at the end, all in AccentBlack on a SurfaceGray container.
 */
package com.welmenix.manager26.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.welmenix.manager26.R
import com.welmenix.manager26.ui.theme.AccentBlack
import com.welmenix.manager26.ui.theme.SurfaceGray

/**
 * TopAppBar is marked experimental in Material 3, so this opt-in is needed to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManagerTopBar(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {}
) {
    // statusBarsPadding is chained after the caller's modifier, so the bar is pushed below the
    // system status bar whatever modifier is passed in.
    TopAppBar(
        title = {
            Text(title, color = AccentBlack, fontWeight = FontWeight.Bold)
        },
        modifier = modifier.statusBarsPadding(),
        navigationIcon = {
            IconButton(onClick = onBack) {
                // The auto-mirrored arrow flips direction in right-to-left layouts, and its
                // description comes from a string resource so screen readers announce it in the
                // user's language.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
            }
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = SurfaceGray,
            navigationIconContentColor = AccentBlack,
            titleContentColor = AccentBlack
        )
    )
}
