/*
 * Shows the settings screen: a top bar with a back button, a section header, one card for the
 * theme colour, and a bottom spacer. The saved colour is read as a flow from SettingsManager and
 * turned into state. Tapping a swatch saves the colour in a coroutine and also pushes it into
 * ThemeManager at once. The header, title and spacer come from the prebuilt lambdas in
 * SettingsPageContent, cast to the slot types that TopAppBar and item expect. A local flag,
 * toggled from the card's button, shows or hides the colour grid.
 */
package com.example.xhy.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.xhy.data.SettingsManager
import com.example.xhy.ui.theme.Background
import com.example.xhy.ui.theme.CardBackground
import com.example.xhy.ui.theme.TextPrimary
import com.example.xhy.ui.theme.ThemeManager
import kotlinx.coroutines.launch

// 顶栏标题
internal val settingsPageTopBarTitle: @Composable () -> Unit = {
    Text("应用设置", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
}

/**
 * TopAppBar is an experimental Material 3 API, hence the opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsPage(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered, so one manager serves the page for its whole time in composition.
    val settingsManager = remember { SettingsManager(context) }
    // Until the flow's first emission, DEFAULT_THEME_COLOR is used. The icon tint and check mark
    // can therefore briefly show the default instead of the stored colour.
    val themeColor by settingsManager.themeColor.collectAsState(initial = SettingsManager.DEFAULT_THEME_COLOR)
    // Not saved anywhere: the grid starts hidden each time the page is composed.
    val showColorPicker = remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().background(Background)) {
        TopAppBar(
            title = SettingsPageContent.topBarTitle.uncheckedCast(),
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            }
        )
        LazyColumn(contentPadding = PaddingValues(16.dp)) {
            item(content = SettingsPageContent.sectionHeader.uncheckedCast())
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = CardBackground)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The tint follows the stored value, so it changes when the save
                            // reaches the flow, not at the tap itself.
                            Icon(Icons.Default.Palette, contentDescription = null, tint = ThemeManager.parseColor(themeColor))
                            Spacer(Modifier.width(12.dp))
                            Text("主题颜色", color = TextPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
                            // Each press flips the flag. The button content receives the same
                            // state to draw its label.
                            TextButton(onClick = { showColorPicker.value = !showColorPicker.value }) {
                                SettingsPageColorButtonContent(showColorPicker)(this)
                            }
                        }
                        // Chunks THEME_COLORS five at a time. For example, twelve colours give
                        // rows of 5, 5 and 2, each row preceded by a 12 dp gap.
                        if (showColorPicker.value) {
                            // 颜色网格，每行五个，已选颜色打勾
                            SettingsManager.THEME_COLORS.chunked(5).forEach { rowColors ->
                                Spacer(Modifier.height(12.dp))
                                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                    rowColors.forEach { color ->
                                        Box(
                                            modifier = Modifier
                                                .size(40.dp)
                                                .clip(CircleShape)
                                                .background(ThemeManager.parseColor(color))
                                                .clickable {
                                                    // The save runs in the page's coroutine scope and is
                                                    // not awaited, so the next line does not wait for
                                                    // it.
                                                    scope.launch { SettingsPageSaveThemeColor(settingsManager, color)() }
                                                    // Applies the colour to the theme immediately. The
                                                    // app recolours before the stored value, and with it
                                                    // the check mark, catches up.
                                                    ThemeManager.updatePrimaryColor(ThemeManager.parseColor(color))
                                                }
                                                .semantics { contentDescription = color },
                                            contentAlignment = Alignment.Center
                                        ) {
                                            // Compares strings exactly, so the stored value gets
                                            // the check only if it matches an entry of
                                            // THEME_COLORS character for character.
                                            if (color == themeColor) {
                                                Icon(Icons.Default.Check, contentDescription = "已选择", tint = Color.White)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Ends the list with fixed empty space below the card.
            item(content = SettingsPageContent.bottomSpacer.uncheckedCast())
        }
    }
}
