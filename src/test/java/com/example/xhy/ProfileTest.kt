/*
 * Drives the profile tab of MainActivity under Robolectric to check the update check and the QQ
 * group link. Each update test starts an UpdateServerStub with its own latest version, points the
 * system property xhy.update.url at it, then taps "我的" and "检查更新". The dialog texts are awaited
 * with waitForText, which idles the app until the text shows. Every server is stopped and the
 * property cleared after each test, so no test reaches another's server. Opened links are checked
 * through the intent that the Robolectric shadow records as the next started activity.
 */
package com.example.xhy

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.xhy.ui.pages.QQ_GROUP_URL
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.UpdateServerStub

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Every stub that updateServer starts is kept here, so stopServers shuts it down even when a
     * test fails midway.
     */
    private val servers = mutableListOf<UpdateServerStub>()

    @After
    fun stopServers() {
        servers.forEach { it.stop() }
        System.clearProperty("xhy.update.url")
    }

    /** An update server whose latest version is this; the app is 1.0. */
    private fun updateServer(latest: String) =
        UpdateServerStub(latest, "https://downloads.example/xhy-$latest.apk", "新增音乐点歌").start().also { servers += it }

    private fun checkForUpdateAgainst(url: String) {
        // The URL is set before the taps, so the check that "检查更新" starts already sees it.
        System.setProperty("xhy.update.url", url)
        // The tab label is matched in the unmerged semantics tree, where its text node stands on
        // its own.
        rule.onNodeWithText("我的", useUnmergedTree = true).performClick()
        rule.onNodeWithText("检查更新").performClick()
    }

    @Test
    fun newerVersionShowsItsNotesAndUpdateOpensTheDownload() {
        // The stub has 1.2 against the app's 1.0: isNewer compares [1,2] with [1,0], finds a
        // difference of 2 at the second part and answers code 1 with version, url and content.
        checkForUpdateAgainst(updateServer("1.2").apiUrl)
        rule.waitForText("发现新版本")
        rule.onNodeWithText("版本: 1.2").assertExists()
        rule.onNodeWithText("新增音乐点歌").assertExists()

        rule.onNodeWithText("立即更新").performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://downloads.example/xhy-1.2.apk", intent.dataString)
    }

    @Test
    fun upToDateShowsTheServersMessage() {
        // The stub has 1.0 against 1.0: no part differs, so isNewer returns false and the stub
        // answers code 0 with a msg, which must appear word for word.
        checkForUpdateAgainst(updateServer("1.0").apiUrl)
        rule.waitForText("已是最新版本")
        rule.onNodeWithText("当前已是最新版本（最新 1.0）").assertExists()
    }

    @Test
    fun errorStatusAndUnreachableServerShowTheirTexts() {
        // With the path changed to missing.php, the stub replies 404 and the app must show its
        // network error.
        checkForUpdateAgainst(updateServer("1.2").apiUrl.replace("api.php", "missing.php"))
        rule.waitForText("网络错误")
        // The dialog is closed first so that "检查更新" can be tapped again.
        rule.onNodeWithText("确定").performClick()

        // Binding port 0 gets a free port, and use closes the socket at once, leaving a port with
        // no listener.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("xhy.update.url", "http://127.0.0.1:$closedPort/api.php")
        rule.onNodeWithText("检查更新").performClick()
        rule.waitForText("检查更新失败", substring = true)
    }

    @Test
    fun qqRowOpensTheGroupLinkOrSaysItCannot() {
        rule.onNodeWithText("我的", useUnmergedTree = true).performClick()
        rule.onNodeWithText("QQ群").performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(QQ_GROUP_URL, intent.dataString)

        // With checking on, Robolectric throws ActivityNotFoundException for an intent that no
        // registered activity resolves. The app's toast below is its answer to that.
        shadowOf(rule.activity.application).checkActivities(true) // now nothing can open it
        rule.onNodeWithText("QQ群").performClick()
        assertEquals("无法打开QQ群链接，请先安装QQ", ShadowToast.getTextOfLatestToast())
    }
}
