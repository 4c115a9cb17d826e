/*
 * Drives the login screen by keeping one LoginUiState in a StateFlow that the UI observes and that
 * every action replaces with a modified copy. Typing updates the designation and clears any error.
 * A real login trims the designation, asks the repository to log in and, on success, awaits a full
 * cloud sync before clearing the loading flag and calling the success callback. Repository error
 * codes become string resource ids. Both login paths return early while isLoading is true.
 */
package com.welmenix.manager26.ui.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welmenix.manager26.R
import com.welmenix.manager26.data.repository.LoginResult
import com.welmenix.manager26.data.repository.ShopRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = ShopRepository(application)
    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    fun onDesignationChange(value: String) {
        _uiState.value = _uiState.value.copy(designation = value, errorMessageRes = null)
    }

    /**
     * The callback runs only after login and sync have both finished, and never on error.
     */
    fun login(onSuccess: () -> Unit) {
        val current = _uiState.value
        if (current.isLoading) return

        viewModelScope.launch {
            // Only the trimmed copy goes to the repository; the state keeps the text as typed.
            val designation = current.designation.trim()
            _uiState.value = current.copy(
                isLoading = true,
                statusMessageRes = null,
                errorMessageRes = null
            )

            // An error code outside the three listed, such as "timeout", falls through to the
            // generic server message.
            when (val result = repository.login(designation)) {
                is LoginResult.Success -> {
                    _uiState.value = _uiState.value.copy(
                        statusMessageRes = R.string.login_syncing_data
                    )

                    // Awaited here, so the syncing message stays visible until the sync returns.
                    repository.performFullCloudSync(designation)

                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        statusMessageRes = null
                    )

                    onSuccess()
                }
                is LoginResult.Error -> _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    statusMessageRes = null,
                    // Map the repository's error code to a user-facing message
                    errorMessageRes = when (result.message) {
                        "empty" -> R.string.login_error_empty
                        "not_found" -> R.string.login_error_not_found
                        "network" -> R.string.login_error_network
                        else -> R.string.login_error_server
                    }
                )
            }
        }
    }

    /**
     * The language is saved before the callback runs, so a locale refresh sees the stored code.
     */
    fun setLanguage(code: String, onLocaleChanged: () -> Unit) {
        viewModelScope.launch {
            repository.saveLanguage(code)
            onLocaleChanged()
        }
    }

    fun loginDemo(onSuccess: () -> Unit) {
        if (_uiState.value.isLoading) return

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, statusMessageRes = null, errorMessageRes = null)
            // The result is not inspected, so this path has no error state and always reaches
            // onSuccess.
            repository.loginDemo()
            _uiState.value = _uiState.value.copy(isLoading = false)
            onSuccess()
        }
    }
}
