package ro.priralio.pontaj.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's preferences store that Prefs reads and writes. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
