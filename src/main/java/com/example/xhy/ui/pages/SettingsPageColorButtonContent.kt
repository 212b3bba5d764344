/*
 * Renders the label and arrow icon for the colour-picker button in settings, both driven by one
 * shared MutableState flag so they swap together when the picker opens or closes.
 */
package com.example.xhy.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Extracted lambda from SettingsPage.
 */
internal class SettingsPageColorButtonContent(
    private val showColorPicker: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading showColorPicker.value inside this composable subscribes it to the flag, so any
        // change triggers recomposition.
        Text(if (showColorPicker.value) "收起" else "选择颜色")
        Icon(if (showColorPicker.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null)
    }
}
