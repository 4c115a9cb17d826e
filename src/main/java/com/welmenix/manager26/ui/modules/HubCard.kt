/*
 * Describes one card on a module hub: a sub-view id plus title and description string resources.
 */
package com.welmenix.manager26.ui.modules

data class HubCard(
    val id: String,
    val titleRes: Int,
    val descriptionRes: Int,
)
