/*
 * Saves one theme colour string through SettingsManager; since invoke is suspend, it must run
 * inside a coroutine.
 */
package com.example.xhy.ui.pages

import com.example.xhy.data.SettingsManager

/**
 * Extracted lambda from SettingsPage.
 */
internal class SettingsPageSaveThemeColor(
    private val settingsManager: SettingsManager,
    private val color: String
) {
    suspend operator fun invoke() {
        settingsManager.saveThemeColor(color)
    }
}
