/*
 * Seeds cookies and a cloud URL in storage, then opens the cookie view from the 我的 tab. It checks
 * that the saved values are listed. It then checks that clearing the 云计算 row deletes its cookie,
 * resets its URL to the default, and makes the tab load that default.
 */
package com.example.xhy

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.xhy.data.AppCookieManager
import com.example.xhy.data.WebViewUrlManager
import com.example.xhy.ui.viewmodel.SharedWebViewViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp") // room for all four rows
class CookieViewTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsSavedCookiesAndClearingCloudResetsItsCookieAndUrl() {
        val cookies = AppCookieManager(rule.activity)
        val urls = WebViewUrlManager(rule.activity)
        // Written before navigation, so the cookie view reads them when it first appears.
        runBlocking {
            cookies.saveCloudCookie("cloud=1")
            cookies.saveHostCookie("host=4")
            // A non-default URL, so the later reset to CLOUD_DEFAULT_URL can be seen.
            urls.saveCloudUrl("${WebViewUrlManager.CLOUD_DEFAULT_URL}/console")
        }
        rule.onNodeWithText("我的", useUnmergedTree = true).performClick()
        rule.onNodeWithText("更新Cookies").performClick()
        rule.waitForText("cloud=1")
        rule.onNodeWithText("host=4").assertExists()
        rule.onAllNodesWithText("暂无Cookie").onFirst().assertExists() // no test saves one for 云计算2

        rule.onAllNodesWithText("清除").onFirst().performClick() // the 云计算 row
        // Both stores must change: the cookie becomes null and the URL returns to the default.
        rule.eventually { runBlocking { cookies.cloudCookie.first() == null && urls.cloudCurrentUrl.first() == WebViewUrlManager.CLOUD_DEFAULT_URL } }
        // The list on screen must also drop the cleared value.
        rule.eventually { rule.count(hasText("cloud=1")) == 0 }

        val viewModel = rule.activity.viewModelOf<SharedWebViewViewModel>()
        // Waits for the view model to see the reset URL before opening the tab, so the load
        // checked below uses it.
        rule.eventually { viewModel.cloudCurrentUrl.value == WebViewUrlManager.CLOUD_DEFAULT_URL }
        rule.onNodeWithContentDescription("云计算", useUnmergedTree = true).performClick() // the tab, not the row
        rule.waitForIdle()
        assertEquals(WebViewUrlManager.CLOUD_DEFAULT_URL, shadowOf(rule.activity.window.decorView.findWebView()).lastLoadedUrl)
    }
}
