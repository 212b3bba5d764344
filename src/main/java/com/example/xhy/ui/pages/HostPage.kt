/*
 * Shows the host site's panel in a WebView. If the first check finds a VPN, it shows a blocking
 * dialog instead. The last URL and a cookie string come from the shared view model. The cookie
 * string is written into CookieManager for the host's default URL, and the last URL is loaded.
 * After every finished page, and again when the page leaves composition, the current URL and that
 * site's cookies are saved back. The progress bar colour is a lightened theme colour.
 */
package com.example.xhy.ui.pages

import android.app.Activity
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.example.xhy.data.SettingsManager
import com.example.xhy.data.VpnChecker
import com.example.xhy.data.WebViewUrlManager
import com.example.xhy.ui.theme.Background
import com.example.xhy.ui.theme.PrimaryLight
import com.example.xhy.ui.viewmodel.SharedWebViewViewModel

// 虚拟主机面板：与 CloudPage 相同，针对主机站点
@Composable
fun HostPage(sharedViewModel: SharedWebViewViewModel) {
    val context = LocalContext.current
    val settingsManager = remember { SettingsManager(context) }
    // The default colour stays in use until the settings flow emits.
    val themeColor by settingsManager.themeColor.collectAsState(initial = SettingsManager.DEFAULT_THEME_COLOR)
    // Both values live in the shared view model, so they survive switching away from this page and
    // back.
    val hostUrl by sharedViewModel.hostCurrentUrl.collectAsState()
    val cookies by sharedViewModel.hostCookies.collectAsState()
    // Starts true so the bar shows before the first progress callback arrives.
    var isLoading by remember { mutableStateOf(true) }
    var showVpnBlock by remember { mutableStateOf(false) }
    // Cookies are both restored and read against this default URL only. Cookies for other hosts
    // the page visits are not saved here.
    val cookieSite = WebViewUrlManager.HOST_DEFAULT_URL

    LaunchedEffect(Unit) {
        // Checked once on each entry to composition. A VPN switched on while the page is open
        // takes effect on the next entry.
        if (VpnChecker.isVpnEnabled(context)) {
            showVpnBlock = true
        }
    }

    // 主题色与白色各半混合，得到较浅的进度条颜色
    val primaryColor = remember(themeColor) {
        try {
            // Expects bare hex digits. toLong(16) then toInt keeps the low 32 bits. Text with '#'
            // or an empty string throws NumberFormatException, which falls back to PrimaryLight.
            val colorInt = themeColor.toLong(16).toInt()
            // Each channel is averaged with 255. For example, "3366CC" gives r = (51+255)/2 = 153,
            // g = (102+255)/2 = 178 and b = (204+255)/2 = 229, which is 0xFF99B2E5.
            val r = (((colorInt shr 16) and 0xFF) + 255) / 2
            val g = (((colorInt shr 8) and 0xFF) + 255) / 2
            val b = ((colorInt and 0xFF) + 255) / 2
            // ORing in 0xFF000000 forces full opacity, so any alpha byte in the input is ignored.
            Color(0xFF000000.toInt() or (r shl 16) or (g shl 8) or b)
        } catch (_: Exception) {
            PrimaryLight
        }
    }

    // Holds the WebView that the factory created so onDispose can read its final URL. Nothing in
    // composition reads it.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }

    // 恢复保存的 Cookie
    LaunchedEffect(cookies) {
        // An empty string means nothing was saved. setCookie takes one cookie per call, so the
        // string is split on ';' and each trimmed pair is set separately.
        if (cookies.isNotEmpty()) {
            try {
                cookies.split(";").forEach { CookieManager.getInstance().setCookie(cookieSite, it.trim()) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // 保存当前 URL 和 Cookie
    val saveState = { url: String ->
        sharedViewModel.saveHostUrl(url)
        try {
            // getCookie returns the site's cookies as one header-style string, or null. Only a
            // non-empty result is saved, so an empty jar never overwrites a stored value.
            val currentCookies = CookieManager.getInstance().getCookie(cookieSite)
            if (!currentCookies.isNullOrEmpty()) {
                sharedViewModel.saveHostCookies(currentCookies)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 离开页面时保存
    DisposableEffect(Unit) {
        onDispose {
            // Runs only if the factory ran. With the VPN block shown, no WebView exists and
            // nothing is saved. A null page URL falls back to the stored one.
            webViewRef.value?.let { webView -> saveState(webView.url ?: hostUrl) }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        if (showVpnBlock) {
            Box(
                modifier = Modifier.fillMaxSize().background(Background),
                contentAlignment = Alignment.Center
            ) {
                // as? makes the action do nothing when the context is not an Activity.
                VpnBlockDialog { (context as? Activity)?.finish() }
            }
        } else {
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.useWideViewPort = true
                        settings.loadWithOverviewMode = true
                        settings.setSupportZoom(true)
                        settings.builtInZoomControls = true
                        settings.displayZoomControls = false
                        settings.setSupportMultipleWindows(false)
                        settings.allowFileAccess = false
                        settings.allowContentAccess = true
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

                        // Cookies are accepted, including third-party ones for this WebView, so
                        // that CookieManager holds what the site sets and saveState can read it.
                        CookieManager.getInstance().let { cm ->
                            cm.setAcceptCookie(true)
                            cm.setAcceptThirdPartyCookies(this, true)
                        }

                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView?, url: String?) {
                                super.onPageFinished(view, url)
                                // Cleared here as well as in onProgressChanged, so the bar hides
                                // even if progress never reports 100.
                                isLoading = false
                                // 每次页面加载完成后保存 URL 和 Cookie
                                saveState(url ?: hostUrl)
                            }
                        }

                        webChromeClient = object : WebChromeClient() {
                            override fun onProgressChanged(view: WebView?, progress: Int) {
                                // Any value under 100 shows the bar. Reaching 100 hides it.
                                isLoading = progress < 100
                            }
                        }

                        // 恢复上次访问的 URL
                        loadUrl(hostUrl)
                        // Set again by update on each recomposition, so the reference follows
                        // whichever view AndroidView holds.
                        webViewRef.value = this
                    }
                },
                update = { webViewRef.value = it },
                modifier = Modifier.fillMaxSize()
            )

            if (isLoading) {
                // Placed after the WebView in the Box, so it draws on top and is pinned to the top
                // edge.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter), color = primaryColor)
            }
        }
    }
}
