/*
 * Stores the app's small settings and session values in one preferences DataStore and exposes them
 * as flows with defaults filled in. Suspend getters take the flows' current value once, and
 * setters write inside edit blocks. A session clear and a snapshot clear each remove a fixed set
 * of keys, leaving the rest in place.
 */
package com.welmenix.manager26.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.welmenix.manager26.data.LanDefaults
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore per process for this file name, so every AppPreferences
 * instance shares the same data.
 */
private val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(name = "app_prefs")

class AppPreferences(private val context: Context) {

    // These key names are what is stored on disk, so renaming one makes previously saved values
    // unreadable.
    private val designationKey = stringPreferencesKey("db_designation")
    private val languageKey = stringPreferencesKey("language")
    private val lanIpKey = stringPreferencesKey("lan_ip")
    private val lanPortKey = stringPreferencesKey("lan_port")
    private val snapshotSyncedAtKey = longPreferencesKey("snapshot_synced_at")
    private val snapshotSizeKey = longPreferencesKey("snapshot_size_bytes")
    private val snapshotLastSyncIsoKey = stringPreferencesKey("snapshot_last_sync_iso")
    private val demoModeKey = booleanPreferencesKey("demo_mode")
    private val dataRefreshEpochKey = longPreferencesKey("data_refresh_epoch")

    // A stored blank designation is reported as null, the same as no designation.
    val designationFlow: Flow<String?> = context.appDataStore.data.map { prefs ->
        prefs[designationKey]?.takeIf { it.isNotBlank() }
    }

    // With no saved language, "fr" is emitted.
    val languageFlow: Flow<String> = context.appDataStore.data.map { prefs ->
        prefs[languageKey] ?: "fr"
    }

    // With no saved address, an empty string is emitted.
    val lanIpFlow: Flow<String> = context.appDataStore.data.map { prefs ->
        prefs[lanIpKey] ?: ""
    }

    // Always emits LanDefaults.PORT, re-emitting on every preference change; the stored lan_port
    // value is never read here.
    val lanPortFlow: Flow<String> = context.appDataStore.data.map { LanDefaults.PORT }

    val snapshotSizeFlow: Flow<Long> = context.appDataStore.data.map { prefs ->
        prefs[snapshotSizeKey] ?: 0L
    }

    // The key is either true or absent, so absence reads as false.
    val demoModeFlow: Flow<Boolean> = context.appDataStore.data.map { prefs -> prefs[demoModeKey] == true }

    /** Time in milliseconds of the last data refresh notification, or 0 if none. */
    val dataRefreshEpochFlow: Flow<Long> = context.appDataStore.data.map { prefs ->
        prefs[dataRefreshEpochKey] ?: 0L
    }

    // first() returns the current stored value once rather than keeping a subscription open.
    suspend fun getDesignation(): String? = designationFlow.first()

    suspend fun isDemoMode(): Boolean = demoModeFlow.first()

    // Disabling removes the key instead of writing false; demoModeFlow treats both the same.
    suspend fun setDemoMode(enabled: Boolean) {
        context.appDataStore.edit { prefs ->
            if (enabled) prefs[demoModeKey] = true else prefs.remove(demoModeKey)
        }
    }

    // Each call writes a new timestamp, so the stored value changes and collectors of
    // dataRefreshEpochFlow see a fresh emission.
    suspend fun notifyDataRefresh() {
        context.appDataStore.edit { prefs -> prefs[dataRefreshEpochKey] = System.currentTimeMillis() }
    }

    suspend fun saveDesignation(value: String) {
        // The value is trimmed first, so "  " is saved as "", which designationFlow then reports
        // as null.
        context.appDataStore.edit { prefs -> prefs[designationKey] = value.trim() }
    }

    suspend fun saveLanguage(value: String) {
        context.appDataStore.edit { prefs -> prefs[languageKey] = value }
    }

    suspend fun saveLanIp(ip: String) {
        context.appDataStore.edit { prefs ->
            prefs[lanIpKey] = ip.trim()
            // The port is always written as LanDefaults.PORT; no other port can be stored.
            prefs[lanPortKey] = LanDefaults.PORT
        }
    }

    suspend fun saveSnapshotMeta(syncedAtMillis: Long, sizeBytes: Long, lastSyncIso: String?) {
        // One edit writes all three values together. A null or blank ISO string removes the key,
        // so getSnapshotLastSyncIso then returns null.
        context.appDataStore.edit { prefs ->
            prefs[snapshotSyncedAtKey] = syncedAtMillis
            prefs[snapshotSizeKey] = sizeBytes
            if (lastSyncIso.isNullOrBlank()) {
                prefs.remove(snapshotLastSyncIsoKey)
            } else {
                prefs[snapshotLastSyncIsoKey] = lastSyncIso
            }
        }
    }

    suspend fun getSnapshotLastSyncIso(): String? =
        context.appDataStore.data.map { prefs -> prefs[snapshotLastSyncIsoKey] }.first()

    suspend fun clearSnapshotMeta() {
        context.appDataStore.edit { prefs ->
            prefs.remove(snapshotSyncedAtKey)
            prefs.remove(snapshotSizeKey)
            prefs.remove(snapshotLastSyncIsoKey)
        }
    }

    // Language and LAN address keys are kept, so a signed-out user keeps those settings.
    suspend fun clearSession() {
        context.appDataStore.edit { prefs ->
            prefs.remove(designationKey)
            prefs.remove(demoModeKey)
            prefs.remove(dataRefreshEpochKey)
            prefs.remove(snapshotSyncedAtKey)
            prefs.remove(snapshotSizeKey)
            prefs.remove(snapshotLastSyncIsoKey)
        }
    }
}
