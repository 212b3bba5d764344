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

/**
 * Idles the app (main looper and the test dispatcher, where the view models' coroutines run) until
 * the condition holds; waitUntil alone doesn't run those coroutines.
 */
fun ComposeTestRule.eventually(timeout: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeout
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeout ms" }
        Thread.sleep(20)
    }
}

/** Waits until a node with this text (or containing it) shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    eventually { count(hasText(text, substring = substring)) > 0 }

/** The activity's own instance of the ViewModel that XhyApp created. */
inline fun <reified T : ViewModel> ComponentActivity.viewModelOf(): T = ViewModelProvider(this)[T::class.java]

/** One music API stand-in for the whole run; tests point xhy.music.url at it. */
val musicStub: stubs.MusicApiStub by lazy { stubs.MusicApiStub().start() }
