/*
 * Builds the app's Material 3 theme from a static light or dark scheme. It then swaps in the
 * primary colour collected from ThemeManager and paints the window's status bar with it. A change
 * to that colour recomposes the theme, so callers only need to update ThemeManager.
 */
package com.example.xhy.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.compose.runtime.collectAsState

/**
 * The primary value is read once, when this file's properties are first initialised. XhyTheme
 * always overwrites primary and primaryContainer, so only the other roles here take effect.
 */
private val LightColorScheme = lightColorScheme(
    primary = ThemeManager.primaryColor.value,
    onPrimary = TextOnPrimary,
    primaryContainer = ThemeManager.primaryColor.value.copy(alpha = 0.1f),
    secondary = Secondary,
    background = Background,
    onBackground = TextPrimary,
    surface = Surface,
    onSurface = TextPrimary,
    error = Error
)

/**
 * The dark scheme inverts the light constants: TextPrimary becomes the background and the white
 * Surface becomes the text.
 */
private val DarkColorScheme = darkColorScheme(
    primary = ThemeManager.primaryColor.value,
    onPrimary = TextOnPrimary,
    primaryContainer = ThemeManager.primaryColor.value.copy(alpha = 0.3f),
    secondary = Secondary,
    background = TextPrimary,
    onBackground = Surface,
    surface = TextSecondary,
    onSurface = Surface,
    error = Error
)

@Composable
fun XhyTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Collecting the flow makes a primary-colour update recompose this, so the scheme and the
    // status bar follow it.
    val primaryColor = ThemeManager.primaryColor.collectAsState().value
    
    // The container alpha matches the static schemes, 0.3 for dark and 0.1 for light.
    val colorScheme = (if (darkTheme) DarkColorScheme else LightColorScheme).copy(
        primary = primaryColor,
        primaryContainer = primaryColor.copy(alpha = if (darkTheme) 0.3f else 0.1f)
    )
    val view = LocalView.current
    // The editor preview is skipped because it has no Activity window to change.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the status bar follows each new
        // primary colour.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = primaryColor.toArgb()
            // Status bar icons stay light whatever the primary colour is.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
