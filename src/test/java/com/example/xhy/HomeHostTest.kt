/*
 * Checks the home tab's advantage cards. It also checks that the 虚拟主机 tab restores a saved URL and
 * cookie into its WebView, then writes the new URL and cookies back after a page finishes.
 */
package com.example.xhy

import android.webkit.CookieManager
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.xhy.data.AppCookieManager
import com.example.xhy.data.WebViewUrlManager
import com.example.xhy.ui.viewmodel.SharedWebViewViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeHostTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeTabShowsTheAdvantageCards() {
        rule.onNodeWithText("我们的优势").assertExists()
        listOf("高速稳定", "安全防护", "弹性扩展").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun hostTabRestoresSavedUrlAndCookieAndSavesThemAfterEachPage() {
        val urls = WebViewUrlManager(rule.activity)
        val cookies = AppCookieManager(rule.activity)
        val host = WebViewUrlManager.HOST_DEFAULT_URL
        runBlocking {
            urls.saveHostUrl("$host/saved")
            cookies.saveHostCookie("sid=saved")
        }
        val viewModel = rule.activity.viewModelOf<SharedWebViewViewModel>()
        // Waits until the view model holds both saved values, so the tab opens with them.
        rule.eventually { viewModel.hostCurrentUrl.value == "$host/saved" && viewModel.hostCookies.value == "sid=saved" }

        rule.onNodeWithText("虚拟主机", useUnmergedTree = true).performClick()
        rule.waitForIdle()
        val webView = rule.activity.window.decorView.findWebView()!!
        assertEquals("$host/saved", shadowOf(webView).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie(host).contains("sid=saved"))

        // Sets a new cookie, then calls onPageFinished directly, as a load of $host/next would, to
        // trigger the save.
        CookieManager.getInstance().setCookie(host, "token=next")
        webView.webViewClient.onPageFinished(webView, "$host/next")
        rule.eventually {
            // Both the new URL and a cookie string holding the new token must reach storage.
            // contains is used because the stored string may hold other cookies too.
            runBlocking { urls.hostCurrentUrl.first() == "$host/next" && cookies.hostCookie.first()!!.contains("token=next") }
        }
    }
}
