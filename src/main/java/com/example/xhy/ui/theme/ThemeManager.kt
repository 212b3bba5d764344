/*
 * Holds app-wide theme choices as StateFlows that the UI collects. XhyTheme recomposes when the
 * primary colour flow emits. The public views are read-only, so changes go through the update
 * functions.
 */
package com.example.xhy.ui.theme

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object ThemeManager {
    private val _primaryColor = MutableStateFlow(Primary)
    val primaryColor: StateFlow<Color> = _primaryColor
    
    private val _fontType = MutableStateFlow("default")
    val fontType: StateFlow<String> = _fontType
    
    fun updatePrimaryColor(color: Color) {
        _primaryColor.value = color
    }
    
    fun updateFontType(font: String) {
        _fontType.value = font
    }
    
    /**
     * Parses the string as base-16 and keeps the low 32 bits as ARGB. For example, "FF2196F3"
     * gives Primary, while "2196F3" has zero alpha and is transparent. A leading "#" throws, and
     * any failure falls back to Primary.
     */
    fun parseColor(colorHex: String): Color {
        return try {
            Color(colorHex.toLong(16).toInt())
        } catch (e: Exception) {
            Primary
        }
    }
}
