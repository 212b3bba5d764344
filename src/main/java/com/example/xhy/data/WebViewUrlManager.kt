/*
 * Stores four WebView start addresses in one Preferences DataStore and exposes each one as a Flow.
 * Each flow reads its own string key. If that key has never been written, the flow supplies the
 * matching companion default, so collectors never see null. Each save function overwrites one key.
 * The clear functions write the default back rather than deleting the key. Writes are suspend
 * calls, so they must run in a coroutine.
 */
package com.example.xhy.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.map

/**
 * The delegate yields one DataStore per process for the file "webview_urls", so every
 * WebViewUrlManager, whatever Context it was built from, shares the same stored values.
 */
val Context.webViewDataStore: DataStore<Preferences> by preferencesDataStore(name = "webview_urls")

class WebViewUrlManager(private val context: Context) {

    // DataStore's data flow re-emits the whole Preferences on any edit, so this flow also re-emits
    // an unchanged URL when a different key is saved.
    val cloudCurrentUrl = context.webViewDataStore.data.map { preferences ->
        preferences[CLOUD_URL_KEY] ?: CLOUD_DEFAULT_URL
    }

    val hostCurrentUrl = context.webViewDataStore.data.map { preferences ->
        preferences[HOST_URL_KEY] ?: HOST_DEFAULT_URL
    }

    val cloud2CurrentUrl = context.webViewDataStore.data.map { preferences ->
        preferences[CLOUD2_URL_KEY] ?: CLOUD2_DEFAULT_URL
    }

    val cloud3CurrentUrl = context.webViewDataStore.data.map { preferences ->
        preferences[CLOUD3_URL_KEY] ?: CLOUD3_DEFAULT_URL
    }

    suspend fun saveCloudUrl(url: String) {
        context.webViewDataStore.edit { preferences ->
            preferences[CLOUD_URL_KEY] = url
        }
    }

    suspend fun saveHostUrl(url: String) {
        context.webViewDataStore.edit { preferences ->
            preferences[HOST_URL_KEY] = url
        }
    }

    suspend fun saveCloud2Url(url: String) {
        context.webViewDataStore.edit { preferences ->
            preferences[CLOUD2_URL_KEY] = url
        }
    }

    suspend fun saveCloud3Url(url: String) {
        context.webViewDataStore.edit { preferences ->
            preferences[CLOUD3_URL_KEY] = url
        }
    }

    // Writing the default instead of removing the key gives the same result in cloudCurrentUrl as
    // a key that was never set.
    suspend fun clearCloudUrl() {
        context.webViewDataStore.edit { preferences ->
            preferences[CLOUD_URL_KEY] = CLOUD_DEFAULT_URL
        }
    }

    suspend fun clearHostUrl() {
        context.webViewDataStore.edit { preferences ->
            preferences[HOST_URL_KEY] = HOST_DEFAULT_URL
        }
    }

    companion object {
        private val CLOUD_URL_KEY = stringPreferencesKey("cloud_current_url")
        private val HOST_URL_KEY = stringPreferencesKey("host_current_url")
        private val CLOUD2_URL_KEY = stringPreferencesKey("cloud2_current_url")
        private val CLOUD3_URL_KEY = stringPreferencesKey("cloud3_current_url")
        const val CLOUD_DEFAULT_URL = "https://www.cloudhost.example"
        const val HOST_DEFAULT_URL = "https://panel.hosting.example"
        const val CLOUD2_DEFAULT_URL = "https://cloudhost.example"
        const val CLOUD3_DEFAULT_URL = "https://cloud.cloudhost.example"
    }
}
