/*
 * Chooses the Material icon vector for each module, as an extension on ModuleId.
 */
package com.welmenix.manager26.ui.modules

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Sync
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * This when has no else branch, so a new ModuleId entry will not compile until it is given an icon
 * here.
 */
fun ModuleId.menuIcon(): ImageVector = when (this) {
    ModuleId.DASHBOARD -> Icons.Default.Dashboard
    ModuleId.CLIENTS -> Icons.Default.People
    ModuleId.SUPPLIERS -> Icons.Default.LocalShipping
    ModuleId.PRODUCTS -> Icons.Default.Inventory2
    ModuleId.SERVICES -> Icons.Default.Build
    ModuleId.SALES -> Icons.Default.ShoppingCart
    ModuleId.PURCHASES -> Icons.Default.ShoppingBag
    // MAINTENANCE uses the same Build icon as SERVICES, so the two show identical icons.
    ModuleId.MAINTENANCE -> Icons.Default.Build
    ModuleId.PLANIFICATION -> Icons.Default.CalendarMonth
    // ShowChart comes from the auto-mirrored icon set, which flips horizontally in right-to-left
    // layouts.
    ModuleId.REPORTS -> Icons.AutoMirrored.Filled.ShowChart
    ModuleId.EDUCATION -> Icons.Default.School
    ModuleId.SYNC -> Icons.Default.Sync
    ModuleId.SETTINGS -> Icons.Default.Settings
}
