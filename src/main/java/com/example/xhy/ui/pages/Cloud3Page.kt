/*
 * Shows one web page in a WebView and keeps its last URL and cookies in a shared view model, so
 * the page can be restored the next time it is composed. The view model's URL and cookie flows
 * feed the first load and the cookie restore. The WebView's callbacks, and the disposal effect,
 * write the live URL and cookies back to the view model. A VPN check on first composition can swap
 * the whole page for a blocking dialog, and dismissing it finishes the host activity when the
 * context is one.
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
import androidx.compose.runtime.*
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
fun Cloud3Page(sharedViewModel: SharedWebViewViewModel) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val settingsManager = remember { SettingsManager(context) }
    // The default color is used until the settings flow emits its first value.
    val selectedThemeColor by settingsManager.themeColor.collectAsState(initial = SettingsManager.DEFAULT_THEME_COLOR)
    val currentUrl by sharedViewModel.cloud3CurrentUrl.collectAsState()
    val savedCookies by sharedViewModel.cloud3Cookies.collectAsState()
    // Starts as true so the progress bar is visible before the first progress callback arrives.
    var isLoading by remember { mutableStateOf(true) }
    var showVpnBlock by remember { mutableStateOf(false) }

    // 用于追踪 WebView 实例
    val webViewRef = remember { mutableStateOf<WebView?>(null) }

    // 主题色与白色各半混合，得到较浅的进度条颜色
    val indicatorColor = remember(selectedThemeColor) {
        try {
            // Parsing as Long accepts eight-digit ARGB strings without overflow, and any alpha is
            // then replaced by the opaque alpha below. For example, with "2196F3": red
            // (33+255)/2=144, green (150+255)/2=202, blue (243+255)/2=249.
            val colorInt = selectedThemeColor.toLong(16).toInt()
            val red = ((colorInt shr 16 and 0xFF) + 255) / 2
            val green = ((colorInt shr 8 and 0xFF) + 255) / 2
            val blue = ((colorInt and 0xFF) + 255) / 2
            Color(0xFF000000.toInt() or (red shl 16) or (green shl 8) or blue)
        } catch (e: Exception) {
            // Reached when the theme string is not valid hex, because toLong throws.
            PrimaryLight
        }
    }

    // 检查 VPN 状态
    LaunchedEffect(Unit) {
        // Only ever sets the flag to true; nothing in this page clears it again.
        if (VpnChecker.isVpnEnabled(context)) {
            showVpnBlock = true
        }
    }

    // 恢复 Cookie
    LaunchedEffect(savedCookies) {
        // Keyed on the cookie value, so this reruns whenever the view model publishes new cookies,
        // including the ones this page saves after each load.
        if (savedCookies.isNotEmpty()) {
            try {
                // setCookie takes one cookie a call, so the joined "a=1; b=2" string is split.
                savedCookies.split(";").forEach { CookieManager.getInstance().setCookie("https://files.sample.example", it.trim()) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // 在组件销毁时保存状态
    DisposableEffect(Unit) {
        // Runs when the page leaves composition. It prefers the WebView's current URL and falls
        // back to the last value from the view model.
        onDispose {
            try {
                webViewRef.value?.let { webView ->
                    val url = webView.url ?: currentUrl
                    sharedViewModel.saveCloud3Url(url)

                    val cookies = CookieManager.getInstance().getCookie("https://files.sample.example")
                    // A null or empty cookie string is not saved, so the previously saved cookies
                    // stay in the view model.
                    if (!cookies.isNullOrEmpty()) {
                        sharedViewModel.saveCloud3Cookies(cookies)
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
                VpnBlockDialog(
                    onDismiss = {
                        (context as? Activity)?.finish()
                    }
                )
            }
        } else {
            // The factory runs once per view instance, so currentUrl is read only at creation;
            // later changes to it do not reload the page.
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
                        settings.allowFileAccess = true
                        settings.allowContentAccess = true
                        // HTTP subresources on HTTPS pages are blocked.
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

                        // 启用 Cookie
                        CookieManager.getInstance().setAcceptCookie(true)
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView?, url: String?) {
                                super.onPageFinished(view, url)
                                // Clears loading here as well as in onProgressChanged, so the bar
                                // hides once the page finishes even if progress never reports 100.
                                isLoading = false

                                val displayUrl = url ?: currentUrl
                                // Saving every finished page lets a later composition resume at
                                // the last visited URL rather than the start page.
                                sharedViewModel.saveCloud3Url(displayUrl)

                                try {
                                    val cookies = CookieManager.getInstance().getCookie("https://files.sample.example")
                                    if (!cookies.isNullOrEmpty()) {
                                        sharedViewModel.saveCloud3Cookies(cookies)
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        webChromeClient = object : WebChromeClient() {
                            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                // Values below 100 keep the bar shown, for example 40 shows it and
                                // 100 hides it.
                                isLoading = newProgress < 100
                            }
                        }

                        if (currentUrl != "https://files.sample.example") {
                            loadUrl(currentUrl)
                        } else {
                            loadUrl("https://files.sample.example")
                        }

                        webViewRef.value = this
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { webView ->
                    webViewRef.value = webView
                }
            )

            if (isLoading) {
                // Drawn after the AndroidView in the same Box, so it overlays the top edge of the
                // page.
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter),
                    color = indicatorColor
                )
            }
        }
    }
}
