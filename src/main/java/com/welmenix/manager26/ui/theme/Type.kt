/*
 * Builds the app's Material 3 typography from a language code. For "ar" it copies each of the
 * default scale's fifteen styles with the Cairo family swapped in, keeping sizes, weights and
 * spacing.
 */
package com.welmenix.manager26.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.welmenix.manager26.R

/**
 * Created once at file level and shared by every Arabic style.
 */
private val Cairo = FontFamily(Font(R.font.cairo))

/** Material 3 type scale; Arabic text uses the bundled Cairo font, other languages the default. */
fun appTypography(language: String): Typography {
    val base = Typography()
    // The match is exact, so codes such as "AR" or "ar-MA" get the default fonts.
    if (language != "ar") return base
    fun TextStyle.cairo() = copy(fontFamily = Cairo)
    // All fifteen styles are listed; any left out would keep the default font for Arabic text.
    return Typography(
        displayLarge = base.displayLarge.cairo(),
        displayMedium = base.displayMedium.cairo(),
        displaySmall = base.displaySmall.cairo(),
        headlineLarge = base.headlineLarge.cairo(),
        headlineMedium = base.headlineMedium.cairo(),
        headlineSmall = base.headlineSmall.cairo(),
        titleLarge = base.titleLarge.cairo(),
        titleMedium = base.titleMedium.cairo(),
        titleSmall = base.titleSmall.cairo(),
        bodyLarge = base.bodyLarge.cairo(),
        bodyMedium = base.bodyMedium.cairo(),
        bodySmall = base.bodySmall.cairo(),
        labelLarge = base.labelLarge.cairo(),
        labelMedium = base.labelMedium.cairo(),
        labelSmall = base.labelSmall.cairo(),
    )
}
