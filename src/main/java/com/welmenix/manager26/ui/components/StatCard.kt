/*
 * Renders statistic cards made of a bordered row with a thin coloured bar on the leading edge
 * beside a small label and a bold value. StatCard only lays out a string it is given.
 * AnimatedStatCard counts a number up from zero: it multiplies the target by an animated fraction
 * and formats the product on every frame through Formatters, then hands the text to StatCard. The
 * count restarts whenever animationKey or targetValue changes, and staggerIndex delays when each
 * card starts.
 */
package com.welmenix.manager26.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welmenix.manager26.ui.theme.BorderGray
import com.welmenix.manager26.ui.theme.TextPrimary
import com.welmenix.manager26.ui.theme.TextSecondary
import com.welmenix.manager26.util.Formatters
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun StatCard(
    label: String,
    value: String,
    accent: Color,
    modifier: Modifier = Modifier,
    isCurrency: Boolean = true
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .border(1.dp, BorderGray)
            .background(MaterialTheme.colorScheme.surface),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // The accent bar sits on the leading edge; Row already mirrors it in RTL layouts
        AccentBar(accent)
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = label, color = TextSecondary, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, lineHeight = 13.sp)
            Text(
                text = value,
                color = TextPrimary,
                fontSize = if (isCurrency) 15.sp else 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}

@Composable
fun AnimatedStatCard(
    label: String,
    targetValue: Double,
    accent: Color,
    animationKey: Int,
    modifier: Modifier = Modifier,
    isCurrency: Boolean = true,
    isInteger: Boolean = false,
    staggerIndex: Int = 0
) {
    // Read on each recomposition, so every frame formats with the current default locale.
    val locale = Locale.getDefault()
    // The share of targetValue shown, from 0 to 1, so the last frame shows targetValue exactly.
    // Kept across recompositions, so it only resets through the snap in the effect below.
    val animated = remember { Animatable(0f) }
    LaunchedEffect(animationKey, targetValue) {
        // Snapping to zero first makes a changed key restart the count from zero rather than
        // continue from the previous fraction.
        animated.snapTo(0f)
        // Stagger the start of each card, capped so late cards don't wait too long
        delay((70L * staggerIndex).coerceAtMost(420L))
        // With staggerIndex 3 the wait is 210 ms; from index 6 on it stays at 420 ms, after which
        // the fraction rises from 0 to 1 over 900 ms.
        animated.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 900, easing = FastOutSlowInEasing)
        )
    }
    val display = when {
        // toInt truncates toward zero, so a target of 7 at fraction 0.5 shows 3; a negative target
        // shows 0 for the whole animation.
        isInteger -> Formatters.formatCount((targetValue * animated.value).toInt().coerceAtLeast(0), locale)
        isCurrency -> Formatters.formatCurrency(targetValue * animated.value, locale)
        else -> Formatters.formatDecimal(targetValue * animated.value, locale)
    }
    StatCard(
        label = label,
        value = display,
        accent = accent,
        modifier = modifier,
        isCurrency = isCurrency
    )
}

/**
 * Draws a 3dp strip in the accent colour that fills the height of the enclosing row.
 */
@Composable
private fun AccentBar(accent: Color) {
    Box(
        modifier = Modifier
            .width(3.dp)
            .fillMaxHeight()
            .background(accent)
    )
}
