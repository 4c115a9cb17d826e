/*
 * Renders a module's hub, a list of cards taken from ModuleDefinitions, where each card opens a
 * sub-view whose id lives in the shell navigation view model. ModuleHubScreen reads
 * navigation.hubSubViewId on each composition to choose between the card list and the open
 * sub-view. Tapping a card sets that id, and back clears it before leaving the module. A sub-view
 * with a data kind and a non-blank designation goes to ModuleListScreen with the repository; any
 * other sub-view shows a placeholder.
 */
package com.welmenix.manager26.ui.modules

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welmenix.manager26.R
import com.welmenix.manager26.data.repository.ShopRepository
import com.welmenix.manager26.ui.components.ManagerTopBar
import com.welmenix.manager26.ui.shell.ShellNavigationViewModel
import com.welmenix.manager26.ui.theme.BorderGray
import com.welmenix.manager26.ui.theme.CardWhite
import com.welmenix.manager26.ui.theme.SurfaceGray
import com.welmenix.manager26.ui.theme.TextSecondary

@Composable
fun ModuleHubScreen(
    moduleId: ModuleId,
    designation: String,
    repository: ShopRepository,
    navigation: ShellNavigationViewModel,
    onBack: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(0.dp),
) {
    val cards = ModuleDefinitions.hubCards(moduleId)
    val subViewId = navigation.hubSubViewId
    // An id that matches none of this module's cards leaves activeCard null, so the title falls
    // back to the module title and the sub-view headings below become empty strings through
    // orEmpty.
    val activeCard = subViewId?.let { id -> cards.firstOrNull { it.id == id } }
    // The title is the open card's title when there is one, otherwise the module's own title.
    val title = activeCard?.titleRes?.let { stringResource(it) } ?: stringResource(moduleId.titleRes)

    Scaffold(
        topBar = {
            // Inside a sub-view, back returns to the hub instead of leaving the module.
            ManagerTopBar(
                title,
                onBack = if (subViewId != null) ({ navigation.setHubSubView(null) }) else onBack,
            )
        },
        containerColor = SurfaceGray,
    ) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(contentPadding)
                .then(
                    if (subViewId != null) {
                        // Inside a sub-view only horizontal padding is applied, so the content
                        // keeps the full height between the top bar and the bottom.
                        Modifier.padding(horizontal = 16.dp)
                    } else {
                        // On the hub, the header and card list get 16dp on every side.
                        Modifier.padding(16.dp)
                    },
                ),
            verticalArrangement = Arrangement.Top,
        ) {
            // The bold module title and the read-only notice appear only on the hub, never above a
            // sub-view.
            if (subViewId == null) {
                Text(
                    stringResource(moduleId.titleRes),
                    fontWeight = FontWeight.Bold,
                    fontSize = 20.sp,
                )
                Text(
                    stringResource(R.string.module_read_only),
                    color = TextSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 4.dp, bottom = 20.dp),
                )
            }
            if (subViewId != null) {
                // A null kind means this module has no data list for the sub-view id.
                val kind = ModuleDefinitions.dataKind(moduleId, subViewId)
                // Both conditions are needed for the list: a known kind, and a designation with at
                // least one non-whitespace character. For example, a designation of "  " is blank
                // and falls through to the placeholder.
                if (kind != null && designation.isNotBlank()) {
                    // weight(1f) gives the list all the Column height left under the padding.
                    ModuleListScreen(
                        repository = repository,
                        designation = designation,
                        kind = kind,
                        title = activeCard?.titleRes?.let { stringResource(it) }.orEmpty(),
                        navigation = navigation,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                    )
                } else {
                    // The placeholder still shows the card's title as a heading, so the user can
                    // see which sub-view is open.
                    Text(
                        activeCard?.titleRes?.let { stringResource(it) }.orEmpty(),
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                        modifier = Modifier.padding(bottom = 12.dp),
                    )
                    Text(stringResource(R.string.common_coming_soon), modifier = Modifier.padding(24.dp))
                }
            } else {
                // A module with no hub cards shows only the coming-soon text under its header.
                if (cards.isEmpty()) {
                    Text(stringResource(R.string.common_coming_soon), modifier = Modifier.padding(24.dp))
                } else {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // No key is passed, so items are tracked by position in the cards list.
                        items(cards) { card ->
                            ModuleHubCardItem(
                                card = card,
                                onClick = { navigation.setHubSubView(card.id) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** One hub card: its title and description; a tap opens the card's sub-view. */
@Composable
private fun ModuleHubCardItem(card: HubCard, onClick: () -> Unit) {
    // Passing onClick to Surface makes the whole card, padding included, one tap target.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = CardWhite,
        border = BorderStroke(1.dp, BorderGray),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(card.titleRes), fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
            Text(stringResource(card.descriptionRes), color = TextSecondary, fontSize = 13.sp)
        }
    }
}
