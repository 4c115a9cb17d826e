/*
 * Draws a circular 48 dp button with a white border on a black fill, whose centred icon switches
 * between a menu glyph and a close glyph according to the open flag; the caller owns that flag and
 * changes it in onClick, since the button keeps no state of its own.
 */
package com.welmenix.manager26.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.welmenix.manager26.ui.theme.AccentBlack
import com.welmenix.manager26.ui.theme.CardWhite

@Composable
fun AnimatedMenuFab(
    open: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        onClick = onClick,
        modifier = modifier
            .size(48.dp)
            .semantics { contentDescription = "open modules" },
        shape = CircleShape,
        color = AccentBlack,
        border = BorderStroke(2.dp, CardWhite)
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = if (open) Icons.Filled.Close else Icons.Filled.Menu,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = CardWhite
            )
        }
    }
}
