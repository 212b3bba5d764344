/*
 * Hosts a cloud drive site in a WebView and keeps the user's place across visits by restoring the
 * last URL and cookies from SharedWebViewViewModel, then writing them back. Data flows both ways.
 * Saved cookies are pushed into CookieManager, and the live URL and cookies go back to the
 * ViewModel on every finished page and again when the page leaves composition. A one-time VPN
 * check can replace the WebView with a blocking dialog that closes the activity. A top progress
 * bar tinted with a lightened theme color shows while pages load.
 */
package com.example.xhy.ui.pages

import android.app.Activity
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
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
fun Cloud2Page(sharedViewModel: SharedWebViewViewModel) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Remembered so recompositions reuse one SettingsManager instead of building a new one each
    // pass.
    val settingsManager = remember { SettingsManager(context) }
    // 订阅主题色
    val themeColorHex by settingsManager.themeColor.collectAsState(initial = SettingsManager.DEFAULT_THEME_COLOR)
    // 使用 collectAsState 自动观察 ViewModel 中的 URL 和 Cookies
    val currentUrl by sharedViewModel.cloud2CurrentUrl.collectAsState()
    // Changes to this value restart the cookie-sync effect below, because it is that effect's key.
    val savedCookies by sharedViewModel.cloud2Cookies.collectAsState()
    // Starts true so the bar shows before the first progress callback arrives; later it is written
    // only by the WebView callbacks.
    var isLoading by remember { mutableStateOf(true) }
    // Only ever set to true, so once the block appears it stays for the life of this composition.
    var showVpnBlock by remember { mutableStateOf(false) }

    // 将主题色从 String 转换为 Color，并与白色取中间值使其变浅
    val themeColor = remember(themeColorHex) {
        try {
            // Parses an ARGB hex string such as "FF64B5F6"; any non-hex text throws and falls back
            // to PrimaryLight.
            val color = themeColorHex.toLong(16).toInt()
            // Averaging each channel with 255 halves its distance to white, with integer division
            // truncating. For example, 0x64 (100) becomes (100 + 255) / 2 = 177 (0xB1). The input
            // alpha byte is ignored.
            val red = ((color shr 16 and 0xFF) + 255) / 2
            val green = ((color shr 8 and 0xFF) + 255) / 2
            val blue = ((color and 0xFF) + 255) / 2
            // Alpha is forced to 0xFF, so the tint is always opaque.
            Color(0xFF000000.toInt() or (red shl 16) or (green shl 8) or blue)
        } catch (e: Exception) {
            PrimaryLight
        }
    }

    // 验证 VPN
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the page enters composition. The WebView
        // branch is already composed by then, and it is dropped when the flag flips.
        if (VpnChecker.isVpnEnabled(context)) {
            showVpnBlock = true
        }
    }

    // 保存 WebView 实例
    var webViewInstance by remember { mutableStateOf<WebView?>(null) }

    // 保存的 Cookie 变化时，同步到 CookieManager
    LaunchedEffect(savedCookies) {
        // An empty string means nothing was saved, and the cookie store is left untouched.
        if (savedCookies.isNotEmpty()) {
            try {
                // setCookie takes one cookie a call, so the joined "a=1; b=2" string is split.
                savedCookies.split(";").forEach { CookieManager.getInstance().setCookie("https://cloud-drive.example", it.trim()) }
            } catch (e: Exception) {
                // Failures are only logged, so a bad cookie string never breaks the page.
                e.printStackTrace()
            }
        }
    }

    // 退出时保存 URL 和 Cookie
    DisposableEffect(Unit) {
        // Both webViewInstance and currentUrl are delegated to State objects, so these reads see
        // their latest values even though the effect was keyed on Unit at first composition.
        onDispose {
            try {
                val webView = webViewInstance
                // Stays null if no WebView was ever created, for example when the VPN block showed
                // first, and then nothing is saved.
                if (webView != null) {
                    // 优先使用 WebView 当前的 URL，如果没有则用当前记录的 currentUrl
                    val urlToSave = webView.url ?: currentUrl

                    sharedViewModel.saveCloud2Url(urlToSave) // 保存正确的 URL

                    // 保存 Cookie
                    val cookies = CookieManager.getInstance().getCookie("https://cloud-drive.example")
                    // getCookie can return null when the store has no cookies; skipping that case
                    // keeps the previously saved cookies instead of erasing them.
                    if (!cookies.isNullOrEmpty()) {
                        sharedViewModel.saveCloud2Cookies(cookies)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // 检测到 VPN 时显示拦截弹窗
        if (showVpnBlock) {
            Box(
                modifier = Modifier.fillMaxSize().background(Background),
                contentAlignment = Alignment.Center
            ) {
                // If the context is not an Activity, the cast yields null and dismissing does
                // nothing.
                VpnBlockDialog(onDismiss = { (context as? Activity)?.finish() })
            }
        } else {
            // The factory builds the WebView once per entry into composition, while update runs on
            // later recompositions and keeps webViewInstance pointing at the live view.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )

                        settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            useWideViewPort = true
                            loadWithOverviewMode = true
                            setSupportZoom(true)
                            builtInZoomControls = true
                            displayZoomControls = false
                            setSupportMultipleWindows(false)
                            allowFileAccess = false
                            allowContentAccess = true
                            // Plain-HTTP subresources on HTTPS pages are blocked.
                            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        }

                        // 确保 Cookie 设置开启
                        CookieManager.getInstance().setAcceptCookie(true)
                        // Third-party cookies are enabled for this WebView only, since the setting
                        // takes the view as an argument.
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView?, finishedUrl: String?) {
                                super.onPageFinished(view, finishedUrl)
                                // Cleared here as well as in onProgressChanged, so the bar hides
                                // even if progress never reports 100.
                                isLoading = false

                                // 1. 立即保存 URL
                                sharedViewModel.saveCloud2Url(finishedUrl ?: currentUrl)

                                // 2. 页面加载完成后，立即捕获并保存最新 Cookie
                                try {
                                    val cookies = CookieManager.getInstance().getCookie("https://cloud-drive.example")
                                    if (!cookies.isNullOrEmpty()) {
                                        sharedViewModel.saveCloud2Cookies(cookies)
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        // 添加 WebChromeClient 处理进度
                        webChromeClient = object : WebChromeClient() {
                            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                // Progress runs from 0 to 100, so the bar shows for any value
                                // below 100.
                                isLoading = newProgress < 100
                            }
                        }

                        // 3. 使用 ViewModel 中记录的 currentUrl 进行加载
                        if (currentUrl != "https://cloud-drive.example") {
                            loadUrl(currentUrl)
                        } else {
                            // 加载首页
                            loadUrl("https://cloud-drive.example")
                        }

                        // 保存 WebView 引用
                        webViewInstance = this
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { webView ->
                    // 更新引用
                    webViewInstance = webView
                }
            )

            // Drawn after the AndroidView inside the same Box, so the bar sits on top of the page
            // at the top edge.
            if (isLoading) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter),
                    color = themeColor
                )
            }
        }
    }
}
