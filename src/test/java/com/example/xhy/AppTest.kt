/*
 * Runs MainActivity under Robolectric and checks the web tabs. It verifies that six tabs exist and
 * that 云计算 loads its saved URL. It verifies that 云计算三 restores its stored cookies into
 * CookieManager with mixed content blocked. It also verifies that a VPN network blocks 云计算2 and
 * that the dialog's button finishes the activity.
 */
package com.example.xhy

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.webkit.CookieManager
import android.webkit.WebSettings
import com.example.xhy.data.AppCookieManager
import com.example.xhy.data.WebViewUrlManager
import com.example.xhy.ui.navigation.bottomNavItems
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
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsSixTabsAndCloudTabLoadsItsUrl() {
        bottomNavItems.forEach { rule.onNodeWithText(it.title, useUnmergedTree = true).assertExists() }
        assertEquals(6, bottomNavItems.size)
        val viewModel = rule.activity.viewModelOf<SharedWebViewViewModel>()
        // Reads the value the app will restore, so the test holds whether or not a saved URL
        // exists.
        val saved = runBlocking { WebViewUrlManager(rule.activity).cloudCurrentUrl.first() } // the default, unless a test saved one
        // Waits for the view model to load the stored URL before switching tabs; otherwise the
        // WebView could load an earlier value.
        rule.eventually { viewModel.cloudCurrentUrl.value == saved }

        rule.onNodeWithText("云计算", useUnmergedTree = true).performClick()
        rule.waitForIdle()

        // The WebView exists only once the tab is shown, hence the click and idle wait first.
        val webView = rule.activity.window.decorView.findWebView()!!
        assertEquals(saved, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun cloud3TabRestoresAllItsSavedCookiesAndLoadsNoPlainHttpParts() {
        // Saved before the view model is read. The wait below then makes sure the view model
        // loaded this value before the tab opens.
        runBlocking { AppCookieManager(rule.activity).saveCloud3Cookie("files=3; lang=zh") }
        val viewModel = rule.activity.viewModelOf<SharedWebViewViewModel>()
        rule.eventually { viewModel.cloud3Cookies.value == "files=3; lang=zh" }

        rule.onNodeWithText("云计算三", useUnmergedTree = true).performClick()
        rule.waitForIdle()
        // Both cookie pairs must come back for the tab's host, not just the first.
        val restored = CookieManager.getInstance().getCookie("https://files.sample.example")
        assertTrue(restored, restored.contains("files=3") && restored.contains("lang=zh"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, rule.activity.window.decorView.findWebView()!!.settings.mixedContentMode)
    }

    @Test
    fun vpnBlocksWebTabAndItsButtonClosesTheApp() {
        val connectivity = rule.activity.getSystemService(ConnectivityManager::class.java)!!
        // A capabilities object with the VPN transport is attached to the active network, which is
        // what the app's VPN check reads.
        val vpn = ShadowNetworkCapabilities.newInstance()
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, vpn)

        rule.onNodeWithText("云计算2", useUnmergedTree = true).performClick()
        rule.waitForText("检测到 VPN")
        // While the dialog is up, no WebView is created for the tab.
        assertEquals(null, rule.activity.window.decorView.findWebView())
        rule.onNodeWithText("我知道了").performClick()

        assertTrue(rule.activity.isFinishing)
    }
}
