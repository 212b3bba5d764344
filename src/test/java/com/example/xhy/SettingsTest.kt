/*
 * Checks the theme colour end to end. Picking a swatch on the settings page must save it through
 * SettingsManager, set ThemeManager.primaryColor and colour the status bar. The colour must also
 * be loaded again when the activity is recreated. The second test checks that XhyTheme's colour
 * scheme follows primaryColor when it changes after composition has started. ThemeManager holds
 * state outside the activity, so each test sets it itself. eventually and waitForIdle let the
 * coroutines that save and read settings finish before asserting.
 */
package com.example.xhy

import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.xhy.data.SettingsManager
import com.example.xhy.ui.theme.Primary
import com.example.xhy.ui.theme.ThemeManager
import com.example.xhy.ui.theme.XhyTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun pickedColourIsSavedAppliedAndAppliedAgainAfterRestart() {
        val picked = SettingsManager.THEME_COLORS[2]
        rule.onNodeWithText("我的", useUnmergedTree = true).performClick()
        rule.onNodeWithText("应用设置").performClick()
        rule.onNodeWithText("个性化").assertExists()
        rule.onNodeWithText("选择颜色").performClick()
        // Each swatch is found by its content description, which is the colour string it stands
        // for.
        rule.onNodeWithContentDescription(picked).performClick()

        // The saved value is read back through a new SettingsManager. eventually keeps idling
        // until the write has finished.
        rule.eventually { runBlocking { SettingsManager(rule.activity).themeColor.first() } == picked }
        assertEquals(ThemeManager.parseColor(picked), ThemeManager.primaryColor.value)
        rule.waitForIdle()
        // The status bar is compared as an ARGB int after idling, so the change has reached the
        // window.
        assertEquals(ThemeManager.parseColor(picked).toArgb(), rule.activity.window.statusBarColor)

        // Resetting to Primary before recreating means the later match can only come from loading
        // the saved colour again, not from the value left in memory.
        ThemeManager.updatePrimaryColor(Primary)
        rule.activityRule.scenario.recreate()
        rule.eventually { ThemeManager.primaryColor.value == ThemeManager.parseColor(picked) }
    }

    @Test
    fun themeSchemeFollowsAPrimaryColourSetAfterStart() {
        // The composable below writes into this variable each time XhyTheme recomposes.
        var primary = Color.Unspecified
        rule.waitForIdle() // XhyApp has applied the saved colour
        // Replacing the content with a bare XhyTheme lets the test read
        // MaterialTheme.colorScheme.primary directly.
        rule.runOnUiThread { rule.activity.setContent { XhyTheme { primary = MaterialTheme.colorScheme.primary } } }
        val picked = ThemeManager.parseColor(SettingsManager.THEME_COLORS[3])
        // The colour is changed only after composition, so a match proves the scheme was
        // recomputed rather than read once at start.
        ThemeManager.updatePrimaryColor(picked)
        rule.waitForIdle()
        assertEquals(picked, primary)
    }
}
