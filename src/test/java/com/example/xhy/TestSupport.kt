package com.example.xhy

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.activity.ComponentActivity

fun View.findWebView(): WebView? = when (this) {
    is WebView -> this
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findWebView() }
    else -> null
}

fun ComposeTestRule.count(matcher: SemanticsMatcher) = onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().size

/** Waits until a node with this text (or containing it) shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) =
    waitUntil(timeout) { count(hasText(text, substring = substring)) > 0 }

/** The activity's own instance of the ViewModel that XhyApp created. */
inline fun <reified T : ViewModel> ComponentActivity.viewModelOf(): T = ViewModelProvider(this)[T::class.java]
