/*
 * Draws the bottom navigation bar, one item for each entry in bottomNavItems. The selected item is
 * tinted with a lightened version of the stored theme color. That color string is collected from
 * SettingsManager, parsed as hex and averaged with white channel by channel; if parsing fails, a
 * translucent Primary is used instead. The caller passes currentRoute to mark the selected item
 * and gets the tapped route back through onNavigate, so the bar keeps no navigation state of its
 * own.
 */
package com.example.xhy.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.xhy.data.SettingsManager
import com.example.xhy.ui.navigation.bottomNavItems
import com.example.xhy.ui.theme.Primary
import com.example.xhy.ui.theme.TextSecondary

@Composable
fun BottomNavBar(
    currentRoute: String,
    onNavigate: (String) -> Unit
) {
    val context = LocalContext.current
    // Until the settings flow first emits, the value is SettingsManager.DEFAULT_THEME_COLOR, so
    // the very first frame already has a string to parse.
    val themeColor by SettingsManager(context).themeColor.collectAsState(initial = SettingsManager.DEFAULT_THEME_COLOR)
    // Keyed on themeColor, so the blend is recomputed only when the stored string changes, not on
    // every recomposition.
    val primaryColor = remember(themeColor) {
        try {
            // 将主题色与白色混合，得到较浅的颜色
            val color = themeColor.toLong(16).toInt()
            // Averaging a channel with 255 moves it halfway to white; for example, a channel of
            // 0x40 (64) becomes (64 + 255) / 2 = 159.
            val red = ((color shr 16 and 0xFF) + 255) / 2
            val green = ((color shr 8 and 0xFF) + 255) / 2
            val blue = ((color and 0xFF) + 255) / 2
            // The alpha byte is always set to fully opaque, whatever alpha the stored string
            // carried.
            Color(0xFF000000.toInt() or (red shl 16) or (green shl 8) or blue)
        } catch (e: Exception) {
            // Reached when toLong throws, for example when the string is empty or is not valid
            // hexadecimal.
            Primary.copy(alpha = 0.8f)
        }
    }

    NavigationBar(
        containerColor = Color.White,
        tonalElevation = 8.dp
    ) {
        bottomNavItems.forEach { screen ->
            val isSelected = currentRoute == screen.route
            val itemColors = NavigationBarItemDefaults.colors(
                selectedIconColor = primaryColor,
                selectedTextColor = primaryColor,
                indicatorColor = primaryColor.copy(alpha = 0.15f),
                unselectedIconColor = TextSecondary,
                unselectedTextColor = TextSecondary
            )
            NavigationBarItem(
                icon = {
                    Icon(
                        imageVector = screen.icon,
                        contentDescription = screen.title,
                        modifier = Modifier.size(22.dp)
                    )
                },
                label = {
                    Text(
                        text = screen.title,
                        fontSize = 10.sp,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                selected = isSelected,
                onClick = { onNavigate(screen.route) },
                colors = itemColors
            )
        }
    }
}
