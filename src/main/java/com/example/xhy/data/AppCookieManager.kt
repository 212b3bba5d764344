/*
 * Stores four cookie strings in one Preferences DataStore and exposes each as a Flow that emits
 * the stored value, or null when absent, and re-emits whenever the store changes. Saves write one
 * key per edit, and only the cloud and host cookies can be cleared here.
 */
package com.example.xhy.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The top-level delegate keeps a single DataStore for the "cookies" file, since the library
 * forbids two active DataStores on one file.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "cookies")

/**
 * Cookie管理器，使用DataStore保存各类Cookie
 */
class AppCookieManager(private val context: Context) {
    
    companion object {
        /**
         * These strings are the stored key names, so renaming one orphans values already saved
         * under the old name.
         */
        private val CLOUD_COOKIE_KEY = stringPreferencesKey("cloud_cookie")
        private val HOST_COOKIE_KEY = stringPreferencesKey("host_cookie")
        private val CLOUD2_COOKIE_KEY = stringPreferencesKey("cloud2_cookie")
        private val CLOUD3_COOKIE_KEY = stringPreferencesKey("cloud3_cookie")
    }
    
    // 获取Cloud Cookie的Flow
    val cloudCookie: Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[CLOUD_COOKIE_KEY]
    }
    
    // 获取Host Cookie的Flow
    val hostCookie: Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[HOST_COOKIE_KEY]
    }
    
    // 获取Cloud2 Cookie的Flow
    val cloud2Cookie: Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[CLOUD2_COOKIE_KEY]
    }
    
    // 获取Cloud3 Cookie的Flow
    val cloud3Cookie: Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[CLOUD3_COOKIE_KEY]
    }
    
    // 保存Cloud Cookie
    suspend fun saveCloudCookie(cookie: String) {
        // The edit applies atomically and suspends until written, after which collectors of
        // cloudCookie see the new value.
        context.dataStore.edit { preferences ->
            preferences[CLOUD_COOKIE_KEY] = cookie
        }
    }
    
    // 保存Host Cookie
    suspend fun saveHostCookie(cookie: String) {
        context.dataStore.edit { preferences ->
            preferences[HOST_COOKIE_KEY] = cookie
        }
    }
    
    // 保存Cloud2 Cookie
    suspend fun saveCloud2Cookie(cookie: String) {
        context.dataStore.edit { preferences ->
            preferences[CLOUD2_COOKIE_KEY] = cookie
        }
    }
    
    // 保存Cloud3 Cookie
    suspend fun saveCloud3Cookie(cookie: String) {
        context.dataStore.edit { preferences ->
            preferences[CLOUD3_COOKIE_KEY] = cookie
        }
    }
    
    // 清除Cloud Cookie
    suspend fun clearCloudCookie() {
        // Removing the key makes cloudCookie emit null, and removing an absent key changes
        // nothing.
        context.dataStore.edit { preferences ->
            preferences.remove(CLOUD_COOKIE_KEY)
        }
    }
    
    // 清除Host Cookie
    suspend fun clearHostCookie() {
        context.dataStore.edit { preferences ->
            preferences.remove(HOST_COOKIE_KEY)
        }
    }
}
