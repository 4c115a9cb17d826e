/*
 * Immutable settings-screen snapshot: language, LAN IP, designation, plus save confirmation and
 * cloud-sync progress flags.
 */
package com.welmenix.manager26.ui.settings

data class SettingsUiState(
    val language: String = "fr",
    val lanIp: String = "",
    val designation: String = "",
    val saved: Boolean = false,
    val syncing: Boolean = false,
    val syncErrorKey: String? = null,
    val syncDone: Boolean = false
)
