package com.welmenix.manager26.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared once at top level, because two DataStores open on the same file name fail at runtime.
 */
private val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(name = "app_prefs")
