/*
 * Stores the theme colour string in the "settings" DataStore and exposes it as a Flow. The Flow
 * supplies DEFAULT_THEME_COLOR until a value has been saved. Readers collect themeColor, and
 * saveThemeColor writes the key, which makes the Flow emit the new string. THEME_COLORS is the
 * list of preset choices offered.
 */
package com.example.xhy.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsManager(private val context: Context) {

    companion object {
        /**
         * The single preference key read by themeColor and written by saveThemeColor; no check
         * ties the saved string to THEME_COLORS.
         */
        private val THEME_COLOR_KEY = stringPreferencesKey("theme_color")
        
        const val DEFAULT_THEME_COLOR = "FF64B5F6" // 蓝色

        // 预设颜色
        val THEME_COLORS = listOf(
            "FF64B5F6", // 蓝色
            "FF81C784", // 绿色
            "FFE57373", // 红色
            "FFBA68C8", // 紫色
            "FFFFB74D", // 橙色
            "FF4DD0E1", // 青色
            "FFF06292", // 粉色
            "FFA1887F", // 棕色
            "FF90A4AE", // 蓝灰色
            "FF757575"  // 灰色
        )
    }

    // 获取主题颜色
    val themeColor: Flow<String> = context.settingsDataStore.data.map { preferences ->
        preferences[THEME_COLOR_KEY] ?: DEFAULT_THEME_COLOR
    }

    // 保存主题颜色
    suspend fun saveThemeColor(color: String) {
        // edit applies the change atomically, and themeColor emits the new value once the write
        // commits.
        context.settingsDataStore.edit { preferences ->
            preferences[THEME_COLOR_KEY] = color
        }
    }
}
