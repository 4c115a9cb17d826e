/*
 * Holds the app's fixed palette. AccentBlack, SurfaceGray, CardWhite, TextPrimary and BorderGray
 * feed the Material light scheme; screens must reference the other colours directly.
 */
package com.welmenix.manager26.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Literals are 0xAARRGGBB; the FF alpha byte makes each colour fully opaque.
 */
val AccentBlack    = Color(0xFF0E0F0E)
val SurfaceGray    = Color(0xFFF6F6F7)
val CardWhite      = Color(0xFFFFFFFF)
val TextPrimary    = Color(0xFF202223)
val TextSecondary  = Color(0xFF6D7175)
val BorderGray     = Color(0xFFE1E3E5)

val SuccessGreen   = Color(0xFF10B981)
val InfoBlue       = Color(0xFF3B82F6)
val DangerRed      = Color(0xFFEF4444)
val RoseRed        = Color(0xFFF43F5E)
val Amber          = Color(0xFFF59E0B)
val Teal           = Color(0xFF14B8A6)
val Purple         = Color(0xFF8B5CF6)
val Brown          = Color(0xFFB45309)
val AccentLight    = Color(0xFFE8E9E8)

val DrawerDark     = Color(0xFF1B1B1B)
val DrawerBorder   = Color(0xFF334155)
val DrawerText     = Color(0xFFCBD5E1)
val DrawerMuted    = Color(0xFF94A3B8)

val PolarisDanger  = Color(0xFFD82C0D)
