/*
 * Lists the cookie stored for each of four sites and lets two of them be cleared. Four
 * AppCookieManager flows are collected into state. Each is paired with a CookieInfo row and an
 * optional suspend action that clears that site's cookie and then its saved URL. The list draws
 * each row and shows a clear button only where an action exists. The button runs the action on a
 * scope owned by this page.
 */
package com.example.xhy.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.xhy.data.AppCookieManager
import com.example.xhy.data.WebViewUrlManager
import com.example.xhy.ui.navigation.Screen
import com.example.xhy.ui.theme.Background
import com.example.xhy.ui.theme.CardBackground
import com.example.xhy.ui.theme.Error
import com.example.xhy.ui.theme.Primary
import com.example.xhy.ui.theme.TextPrimary
import com.example.xhy.ui.theme.TextSecondary
import kotlinx.coroutines.launch

// 查看各站点保存的 Cookie；云计算与虚拟主机可清除
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CookieViewPage(onBack: () -> Unit) {
    val context = LocalContext.current
    // Jobs launched from this scope are cancelled when the page leaves composition, for example if
    // back is pressed during a clear.
    val scope = rememberCoroutineScope()
    // remember builds each manager once per visit, not on every recomposition that the four
    // collected cookies trigger.
    val cookieManager = remember { AppCookieManager(context) }
    val urlManager = remember { WebViewUrlManager(context) }
    // null is the value before the first emission, and the row then shows the placeholder text.
    val cloudCookie by cookieManager.cloudCookie.collectAsState(initial = null)
    val cloud2Cookie by cookieManager.cloud2Cookie.collectAsState(initial = null)
    val cloud3Cookie by cookieManager.cloud3Cookie.collectAsState(initial = null)
    val hostCookie by cookieManager.hostCookie.collectAsState(initial = null)

    // Each row with the action that clears it, if it has one.
    val rows = listOf(
        CookieInfo(Screen.Cloud.title, WebViewUrlManager.CLOUD_DEFAULT_URL, cloudCookie, Screen.Cloud.icon) to
            suspend { cookieManager.clearCloudCookie(); urlManager.clearCloudUrl() },
        CookieInfo(Screen.Cloud2.title, WebViewUrlManager.CLOUD2_DEFAULT_URL, cloud2Cookie, Screen.Cloud2.icon) to null,
        CookieInfo(Screen.Cloud3.title, WebViewUrlManager.CLOUD3_DEFAULT_URL, cloud3Cookie, Screen.Cloud3.icon) to null,
        CookieInfo(Screen.Host.title, WebViewUrlManager.HOST_DEFAULT_URL, hostCookie, Screen.Host.icon) to
            suspend { cookieManager.clearHostCookie(); urlManager.clearHostUrl() }
    )

    // The top bar and the list share one column on the theme background. The back arrow only calls
    // onBack, so any route change is up to the caller.
    Column(modifier = Modifier.fillMaxSize().background(Background)) {
        TopAppBar(
            title = { Text("更新Cookies", color = TextPrimary, fontSize = 20.sp) },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            }
        )
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Destructures the Pair into the row data and its clear action. The action is null for
            // the two rows built with `to null`, so those rows get no button.
            items(rows) { (info, clear) ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = CardBackground)
                ) {
                    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(info.icon, contentDescription = null, tint = Primary)
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) gives the text the width left after the icon. The clear
                        // button therefore stays at the end however long the cookie is.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(info.name, color = TextPrimary, fontSize = 16.sp)
                            // Shows the site's default URL constant, not any URL saved for it.
                            Text(info.url, color = TextSecondary, fontSize = 12.sp)
                            // Only null gets the placeholder. An empty cookie string is not null,
                            // so it prints as a blank line. Long values stop after two lines with
                            // an ellipsis.
                            Text(
                                info.cookie ?: "暂无Cookie",
                                color = TextSecondary,
                                fontSize = 12.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        if (clear != null) {
                            // clear is a suspend block, so it must be launched. Inside it the
                            // cookie is cleared first and the URL second, each awaited in turn.
                            TextButton(onClick = { scope.launch { clear() } }) { Text("清除", color = Error) }
                        }
                    }
                }
            }
        }
    }
}
