/*
 * Keeps the settings screen state in one StateFlow, which is filled at creation from the
 * repository's stored language, LAN IP and designation. Edits change only this in-memory state
 * until save writes the language and LAN IP back. The designation is never edited here and only
 * feeds the cloud sync.
 */
package com.welmenix.manager26.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welmenix.manager26.data.repository.OfflineSyncResult
import com.welmenix.manager26.data.repository.ShopRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = ShopRepository(application)

    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // A null designation becomes empty, which makes runCloudSync return early. Only these
            // three fields are copied into the current state, so the sync flags survive each
            // emission, while saved is reset to false.
            combine(
                repository.languageFlow,
                repository.lanIpFlow,
                repository.designationFlow
            ) { lang, ip, designation ->
                SettingsUiState(language = lang, lanIp = ip, designation = designation ?: "")
            }.collect { loaded ->
                _uiState.value = _uiState.value.copy(
                    language = loaded.language,
                    lanIp = loaded.lanIp,
                    designation = loaded.designation,
                    saved = false
                )
            }
        }
    }

    fun updateLanguage(v: String) {
        _uiState.value = _uiState.value.copy(language = v, saved = false)
    }

    fun updateLanIp(v: String) {
        _uiState.value = _uiState.value.copy(lanIp = v, saved = false)
    }

    fun save(onLocaleChanged: () -> Unit) {
        // Because the state is captured before launching, the values written and the state set
        // afterwards are those present at the time of the call.
        val current = _uiState.value
        viewModelScope.launch {
            repository.saveSettings(current.language, current.lanIp)
            _uiState.value = current.copy(saved = true, syncDone = false)
            // Called only after saveSettings returns and the state is marked saved.
            onLocaleChanged()
        }
    }

    /**
     * Lance la synchronisation cloud complète pour la désignation saisie, sauf si elle est vide ou déjà en cours.
     */
    fun runCloudSync() {
        val code = _uiState.value.designation.trim()
        if (code.isBlank() || _uiState.value.syncing) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(syncing = true, syncErrorKey = null, syncDone = false)
            // On Success, syncDone is set. On Error, the result's message is stored in
            // syncErrorKey and syncDone stays false, as it was cleared when the sync started.
            when (val r = repository.performFullCloudSync(code)) {
                is OfflineSyncResult.Success -> _uiState.value = _uiState.value.copy(syncing = false, syncDone = true)
                is OfflineSyncResult.Error -> _uiState.value = _uiState.value.copy(
                    syncing = false,
                    syncErrorKey = r.message
                )
            }
        }
    }
}
