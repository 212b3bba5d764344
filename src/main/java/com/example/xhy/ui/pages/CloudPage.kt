/*
 * Shows a web page inside a WebView and keeps its last URL and cookies in a shared view model, so
 * they outlast the page leaving composition. On entry, stored cookies are written into the global
 * CookieManager and the stored URL is loaded. After each page load, and again on dispose, the
 * current URL and the site's cookies are read back and saved to the view model. A one-time VPN
 * check can replace the WebView with a blocking dialog that finishes the activity. A thin progress
 * bar, tinted with a lightened theme color, sits over the top while loading.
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.example.xhy.data.SettingsManager
import com.example.xhy.data.VpnChecker
import com.example.xhy.ui.theme.Background
import com.example.xhy.ui.theme.PrimaryLight
import com.example.xhy.ui.viewmodel.SharedWebViewViewModel

@Composable
fun CloudPage(sharedViewModel: SharedWebViewViewModel) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Remembered so the manager is built once when the page enters composition, not on every
    // recomposition.
    val settingsManager = remember { SettingsManager(context) }
    val themeColor by settingsManager.themeColor.collectAsState(initial = SettingsManager.DEFAULT_THEME_COLOR)
    val cloudUrl by sharedViewModel.cloudCurrentUrl.collectAsState()
    val cookies by sharedViewModel.cloudCookies.collectAsState()
    // Starts true so the bar shows before the first progress callback arrives.
    var isLoading by remember { mutableStateOf(true) }
    var hasError by remember { mutableStateOf(true) }
    var showVpnBlock by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once per entry into composition. The first frame still composes
    // the WebView, which then leaves composition if the flag flips to true.
    LaunchedEffect(Unit) {
        if (VpnChecker.isVpnEnabled(context)) {
            showVpnBlock = true
        }
    }

    // Lighten the theme color by blending each channel halfway towards white
    val primaryColor = remember(themeColor) {
        try {
            // Non-hex input throws here and falls through to PrimaryLight. For an eight-digit
            // string, any alpha is dropped because only the low 24 bits are read and the result is
            // forced opaque.
            val colorInt = themeColor.toLong(16).toInt()
            // Example: "FF0000" gives r=(255+255)/2=255, g=(0+255)/2=127 and b=127, so the result
            // is 0xFFFF7F7F.
            val r = (((colorInt shr 16) and 0xFF) + 255) / 2
            val g = (((colorInt shr 8) and 0xFF) + 255) / 2
            val b = ((colorInt and 0xFF) + 255) / 2
            Color(0xFF000000.toInt() or (r shl 16) or (g shl 8) or b)
        } catch (_: Exception) {
            PrimaryLight
        }
    }

    // Holds the live WebView so onDispose, which has no other handle on it, can read its final
    // URL.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }

    // 持久化 Cookie：从 ViewModel 恢复到 CookieManager
    LaunchedEffect(cookies) {
        if (cookies.isNotEmpty()) {
            try {
                // setCookie takes one cookie a call, so the joined "a=1; b=2" string is split.
                cookies.split(";").forEach { CookieManager.getInstance().setCookie("https://www.znvd.cn", it.trim()) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // 离开页面时保存 URL 和 Cookie 到 ViewModel
    DisposableEffect(Unit) {
        onDispose {
            try {
                webViewRef.value?.let { webView ->
                    val currentUrl = webView.url ?: cloudUrl
                    sharedViewModel.saveCloudUrl(currentUrl)
                    val currentCookies = CookieManager.getInstance().getCookie("https://www.znvd.cn")
                    // A null or empty read leaves the previously saved cookies in place instead of
                    // clearing them.
                    if (!currentCookies.isNullOrEmpty()) {
                        sharedViewModel.saveCloudCookies(currentCookies)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        if (showVpnBlock) {
            Box(
                modifier = Modifier.fillMaxSize().background(Background),
                contentAlignment = Alignment.Center
            ) {
                // Dismissing the dialog ends the host activity. If the context is not an Activity,
                // the safe cast turns this into a no-op.
                VpnBlockDialog { (context as? Activity)?.finish() }
            }
        } else {
            // The factory runs once, when the view is created. The update block re-stores the
            // instance on each recomposition so webViewRef stays current.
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

                        // Cookie 持久化
                        CookieManager.getInstance().let { cm ->
                            cm.setAcceptCookie(true)
                            // Third-party cookie acceptance is set per WebView, so it needs this
                            // instance.
                            cm.setAcceptThirdPartyCookies(this, true)
                        }

                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView?, url: String?) {
                                super.onPageFinished(view, url)
                                isLoading = false
                                // 每次页面加载完成后保存 URL 和 Cookie 到 ViewModel
                                val urlToSave = url ?: cloudUrl
                                sharedViewModel.saveCloudUrl(urlToSave)
                                try {
                                    val cm = CookieManager.getInstance().getCookie("https://www.znvd.cn")
                                    if (!cm.isNullOrEmpty()) {
                                        sharedViewModel.saveCloudCookies(cm)
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        webChromeClient = object : WebChromeClient() {
                            override fun onProgressChanged(view: WebView?, progress: Int) {
                                // Progress runs from 0 to 100, so any value below 100 keeps the
                                // bar visible.
                                isLoading = progress < 100
                            }
                        }

                        // 恢复上次访问的 URL
                        if (cloudUrl != "https://www.znvd.cn") {
                            // When cloudUrl equals the site root, the else branch loads that same
                            // root.
                            loadUrl(cloudUrl)
                        } else {
                            loadUrl("https://www.znvd.cn")
                        }

                        // Lets onDispose reach this instance even if no recomposition calls
                        // update.
                        webViewRef.value = this
                    }
                },
                update = { webViewRef.value = it },
                modifier = Modifier.fillMaxSize()
            )

            if (isLoading) {
                // Drawn after the AndroidView inside the Box, so it sits over the top edge of the
                // page.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter), color = primaryColor)
            }
        }
    }
}
