package com.welmenix.manager26.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.CompositionLocalProvider
import com.welmenix.manager26.R
import com.welmenix.manager26.ui.theme.AccentBlack
import com.welmenix.manager26.ui.theme.TextPrimary
import com.welmenix.manager26.ui.theme.TextSecondary

/**
 * Compact language picker shown in the top-trailing corner of the login screen.
 * Calls [onLanguageSelected] only when a language other than [currentLanguage] is picked.
 */
@Composable
fun LoginLanguageMenu(
    currentLanguage: String,
    onLanguageSelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Plain remember, not rememberSaveable, so the menu comes back closed after the activity is
    // recreated.
    var expanded by remember { mutableStateOf(false) }
    // Resolved here because the semantics lambda below is not composable and cannot call
    // stringResource.
    val menuLabel = stringResource(R.string.login_language_menu)
    // Top-end follows the current layout direction: top-right under LTR, top-left under RTL.
    Box(modifier = modifier) {
        IconButton(
            onClick = { expanded = true },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(56.dp)
                .semantics { contentDescription = menuLabel }
        ) {
            // Null because the IconButton's semantics already carry the label, so the icon adds no
            // second description.
            Icon(
                imageVector = Icons.Default.Language,
                contentDescription = null,
                tint = TextPrimary
            )
        }
        // Anchor the popup to the same Box-aligned origin as the button (top-end).
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .widthIn(min = 180.dp),
            offset = DpOffset(0.dp, 8.dp)
        ) {
            // The list order fixes the item order: fr, en, ar.
            languageOptions.forEach { (code, labelRes) ->
                // Lay out each option in its own script's direction; the CompositionLocal
                // is scoped to this item's text so it doesn't leak elsewhere.
                val optionLayoutDirection = if (code == "ar") {
                    LayoutDirection.Rtl
                } else {
                    LayoutDirection.Ltr
                }
                DropdownMenuItem(
                    text = {
                        CompositionLocalProvider(
                            LocalLayoutDirection provides optionLayoutDirection
                        ) {
                            // Exact string match: if currentLanguage is none of the listed codes,
                            // no row shows a check mark.
                            LanguageMenuRow(
                                label = stringResource(labelRes),
                                selected = currentLanguage == code,
                                isArabic = code == "ar"
                            )
                        }
                    },
                    onClick = {
                        expanded = false
                        if (code != currentLanguage) {
                            // The menu was already closed above, so picking the current language
                            // only dismisses it.
                            onLanguageSelected(code)
                        }
                    }
                )
            }
        }
    }
}

@Composable
private fun LanguageMenuRow(
    label: String,
    selected: Boolean,
    isArabic: Boolean
) {
    // The Row's layout direction follows the option's script (set by the caller's
    // CompositionLocalProvider), so the check mark sits at the leading edge of that direction.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.Start),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Unselected rows get no placeholder here, so their labels sit 28 dp (18 dp icon + 10 dp
        // gap) closer to the leading edge than the selected label.
        if (selected) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = AccentBlack
            )
        }
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (selected) AccentBlack else TextSecondary,
            // Arabic labels align to the end, all others to the start.
            textAlign = if (isArabic) TextAlign.End else TextAlign.Start
        )
    }
}

/**
 * Language codes + label resources exposed by the login menu.
 */
private val languageOptions: List<Pair<String, Int>> = listOf(
    "fr" to R.string.lang_fr,
    "en" to R.string.lang_en,
    "ar" to R.string.lang_ar
)
