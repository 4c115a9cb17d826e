/*
 * Wraps content in a Material 3 theme that uses the fixed light scheme and picks typography and
 * layout direction from one language code. Direction is provided outside MaterialTheme so that all
 * themed content inherits it.
 */
package com.welmenix.manager26.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

// Material 3 light-only colour scheme.
private val LightColors: ColorScheme = lightColorScheme(
    primary              = AccentBlack,
    onPrimary            = Color.White,
    background           = SurfaceGray,
    onBackground         = TextPrimary,
    surface              = CardWhite,
    onSurface            = TextPrimary,
    outline              = BorderGray,
)

// Arabic switches the layout to right-to-left.
@Composable
fun WelmenixTheme(language: String = "fr", content: @Composable () -> Unit) {
    // The match is exact and case-sensitive: "ar" gives Rtl, while the default "fr" or "AR" gives
    // Ltr.
    val layoutDirection = if (language == "ar") LayoutDirection.Rtl else LayoutDirection.Ltr
    CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
        // Typography comes from appTypography with the same language code.
        MaterialTheme(
            colorScheme = LightColors,
            typography  = appTypography(language),
            content     = content,
        )
    }
}
