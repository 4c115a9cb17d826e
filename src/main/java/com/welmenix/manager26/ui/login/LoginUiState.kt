/*
 * Immutable snapshot of login screen input, progress and message resources.
 */
package com.welmenix.manager26.ui.login

data class LoginUiState(
    val designation: String = "",
    val isLoading: Boolean = false,
    val statusMessageRes: Int? = null,
    val errorMessageRes: Int? = null
)
