/*
 * Keeps the server base URL and the login session (token, email, full name) in a preferences
 * DataStore. The observe functions map the stored preferences to flows, the get functions suspend
 * for the first emitted value, and the setters write through edit.
 */
package ro.priralio.pontaj.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object Prefs {
    private val KEY_BASE_URL = stringPreferencesKey("base_url")
    private val KEY_TOKEN = stringPreferencesKey("token")
    private val KEY_EMAIL = stringPreferencesKey("email")
    private val KEY_FULL_NAME = stringPreferencesKey("full_name")

    private const val DEFAULT_BASE_URL = "https://timesheet.example"

    /**
     * When no base URL has been saved, the flow emits DEFAULT_BASE_URL instead of null.
     */
    fun observeBaseUrl(context: Context): Flow<String> =
        context.dataStore.data.map { it[KEY_BASE_URL] ?: DEFAULT_BASE_URL }

    /**
     * first() returns the current stored value and stops collecting, so this gives a single
     * snapshot rather than updates.
     */
    suspend fun getBaseUrl(context: Context): String = observeBaseUrl(context).first()

    suspend fun setBaseUrl(context: Context, v: String) {
        context.dataStore.edit { it[KEY_BASE_URL] = v.trim().trimEnd('/') }
    }

    fun observeToken(context: Context): Flow<String?> =
        context.dataStore.data.map { it[KEY_TOKEN] }

    suspend fun getToken(context: Context): String? = observeToken(context).first()

    /**
     * A null argument removes that key instead of storing a value, so passing three nulls clears
     * the whole session in one edit.
     */
    suspend fun setSession(context: Context, token: String?, email: String?, fullName: String?) {
        context.dataStore.edit { p ->
            if (token == null) p.remove(KEY_TOKEN) else p[KEY_TOKEN] = token
            if (email == null) p.remove(KEY_EMAIL) else p[KEY_EMAIL] = email
            if (fullName == null) p.remove(KEY_FULL_NAME) else p[KEY_FULL_NAME] = fullName
        }
    }

    fun observeEmail(context: Context): Flow<String?> =
        context.dataStore.data.map { it[KEY_EMAIL] }
}
