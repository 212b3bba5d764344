/*
 * Opaque colour constants packed as 0xAARRGGBB. Primary seeds the colour held by ThemeManager, and
 * Secondary, Background, Surface, the text colours and Error fill the roles of both schemes in
 * Theme.kt.
 */
package com.example.xhy.ui.theme

import androidx.compose.ui.graphics.Color

val Primary = Color(0xFF2196F3)
val PrimaryDark = Color(0xFF1976D2)
val PrimaryLight = Color(0xFF64B5F6)

val Secondary = Color(0xFF03DAC5)
val Background = Color(0xFFF5F5F5)
val Surface = Color(0xFFFFFFFF)
val CardBackground = Color(0xFFFFFFFF)

val TextPrimary = Color(0xFF212121)
val TextSecondary = Color(0xFF757575)
val TextOnPrimary = Color(0xFFFFFFFF)

val Accent = Color(0xFFFF9800)
val Success = Color(0xFF4CAF50)
val Warning = Color(0xFFFFC107)
val Error = Color(0xFFF44336)

val Purple200 = Color(0xFFBB86FC)
val Purple500 = Color(0xFF6200EE)
val Purple700 = Color(0xFF3700B3)

val Teal200 = Color(0xFF03DAC5)
val Teal700 = Color(0xFF018786)
