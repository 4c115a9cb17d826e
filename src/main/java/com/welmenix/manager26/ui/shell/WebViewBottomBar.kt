/*
 * Draws a bottom navigation bar with a home tab, a central animated menu button and a profile tab.
 * It holds no state: the caller passes which tab is selected and whether the menu is open, and
 * gets taps back through three callbacks. Both tabs share one private cell that stacks an icon
 * over a one-line label and styles both from the same selection flag.
 */
package com.welmenix.manager26.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welmenix.manager26.R
import com.welmenix.manager26.ui.components.AnimatedMenuFab
import com.welmenix.manager26.ui.theme.AccentBlack
import com.welmenix.manager26.ui.theme.BorderGray
import com.welmenix.manager26.ui.theme.CardWhite
import com.welmenix.manager26.ui.theme.TextSecondary

/**
 * The two selection flags are independent, so nothing here stops both or neither tab from being
 * highlighted; the caller decides.
 */
@Composable
fun WebViewBottomBar(
    homeSelected: Boolean,
    profileSelected: Boolean,
    menuOpen: Boolean,
    onHome: () -> Unit,
    onOpenModules: () -> Unit,
    onProfile: () -> Unit,
) {
    // Padding for the system navigation bar comes before the height. The bar is therefore 64 dp
    // plus that inset, and the background and border are drawn only on the 64 dp band.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .height(64.dp)
            .background(CardWhite)
            .border(1.dp, BorderGray)
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both tabs get equal weight, so they split the width left over by the menu button evenly
        // and keep the button centred.
        BottomNavTab(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .defaultMinSize(minWidth = 72.dp),
            selected = homeSelected,
            label = stringResource(R.string.nav_home),
            onClick = onHome,
            icon = {
                Icon(
                    Icons.Default.Home,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (homeSelected) AccentBlack else TextSecondary,
                )
            },
        )
        // The button has no weight, so the row measures it at its own size first. Its open look
        // follows only menuOpen.
        AnimatedMenuFab(
            modifier = Modifier.padding(horizontal = 8.dp),
            open = menuOpen,
            onClick = onOpenModules,
        )
        // Mirrors the home tab. The icon tint and the label colour both come from profileSelected,
        // so they change together.
        BottomNavTab(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .defaultMinSize(minWidth = 72.dp),
            selected = profileSelected,
            label = stringResource(R.string.nav_profile),
            onClick = onProfile,
            icon = {
                Icon(
                    Icons.Default.Person,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (profileSelected) AccentBlack else TextSecondary,
                )
            },
        )
    }
}

/**
 * Because clickable comes before padding, the whole cell, padding included, is the tap target.
 */
@Composable
private fun BottomNavTab(
    selected: Boolean,
    label: String,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon slot is drawn as given and this cell never recolours it, so each caller must
        // tint its own icon from the selection flag.
        icon()
        // A selected label turns darker and semi-bold. The single line with an ellipsis keeps long
        // labels from wrapping past the bar's fixed height.
        Text(
            label,
            modifier = Modifier.padding(top = 4.dp),
            fontSize = 11.sp,
            color = if (selected) AccentBlack else TextSecondary,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
