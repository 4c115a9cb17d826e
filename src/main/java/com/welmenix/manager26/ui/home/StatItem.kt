/*
 * Describes one home statistic: label resource, target number, color and formatting flags.
 */
package com.welmenix.manager26.ui.home

import androidx.compose.ui.graphics.Color

internal data class StatItem(val labelRes: Int, val targetValue: Double, val color: Color, val isCurrency: Boolean, val isInteger: Boolean = false)
