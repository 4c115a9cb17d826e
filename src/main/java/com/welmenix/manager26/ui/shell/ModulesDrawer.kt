/*
 * Builds the contents of the app's modal navigation drawer. A header with the title and a close
 * button comes first, then a divider, then one clickable row per entry of
 * ModuleDefinitions.menuItems. Each row compares its module with activeModule to choose its
 * background, icon tint, text colour and weight. The drawer neither closes nor navigates by
 * itself; it calls onClose and onModuleClick and leaves both to the caller.
 */
package com.welmenix.manager26.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welmenix.manager26.R
import com.welmenix.manager26.ui.modules.ModuleDefinitions
import com.welmenix.manager26.ui.modules.ModuleId
import com.welmenix.manager26.ui.modules.menuIcon
import com.welmenix.manager26.ui.theme.CardWhite
import com.welmenix.manager26.ui.theme.DrawerBorder
import com.welmenix.manager26.ui.theme.DrawerDark
import com.welmenix.manager26.ui.theme.DrawerMuted
import com.welmenix.manager26.ui.theme.DrawerText

/**
 * Side menu listing every module; [activeModule] is highlighted, and null highlights none.
 */
@Composable
fun ModulesDrawer(
    activeModule: ModuleId?,
    onClose: () -> Unit,
    onModuleClick: (ModuleId) -> Unit,
) {
    // RectangleShape drops the sheet's rounded edge. The content colour becomes the default for
    // text and icons that set no colour of their own.
    ModalDrawerSheet(
        drawerShape = RectangleShape,
        drawerContainerColor = DrawerDark,
        drawerContentColor = DrawerText,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all remaining width, which keeps the close button at the
            // end.
            Text(stringResource(R.string.nav_menu), modifier = Modifier.weight(1f), color = CardWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            IconButton(onClick = onClose) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.common_close), tint = DrawerText)
            }
        }
        HorizontalDivider(color = DrawerBorder)
        // Only the module list scrolls; the header and divider stay fixed above it.
        Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
            // Rows follow menuItems, so that list sets the menu order, and a module left out of it
            // never appears.
            ModuleDefinitions.menuItems.forEach { module ->
                val active = module == activeModule
                // background comes before clickable and padding, so the highlight and the click
                // area both cover the whole padded row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (active) DrawerBorder else Color.Transparent)
                        .clickable { onModuleClick(module) }
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // contentDescription is null because the text beside the icon already names
                    // the module.
                    Icon(module.menuIcon(), contentDescription = null, modifier = Modifier.size(22.dp), tint = if (active) CardWhite else DrawerMuted)
                    Text(
                        stringResource(module.titleRes),
                        color = if (active) CardWhite else DrawerText,
                        fontSize = 14.sp,
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}
