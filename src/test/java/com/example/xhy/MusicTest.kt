/*
 * Drives the music page of MainActivity against musicStub. It covers search results and blank
 * keywords, playing a row and its notification, play/pause, wrap-around of next and previous,
 * lyric highlighting by position, and download through DownloadManager. One test calls
 * MusicNotificationManager directly with a slow cover server. It checks that a late cover neither
 * replaces a newer notification nor posts one after stop. @Before sets the server URL and the
 * media length, then opens the page through the 我的 tab, so every test starts on the music page.
 */
package com.example.xhy

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import com.example.xhy.data.MusicSearchResult
import com.example.xhy.ui.components.MusicNotificationManager
import com.example.xhy.ui.viewmodel.MusicPlayerViewModel
import com.example.xhy.ui.viewmodel.PlayState
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp") // room for the player above the results
class MusicTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use fetches the view model from the current activity.
     */
    private val viewModel get() = rule.activity.viewModelOf<MusicPlayerViewModel>()

    @Before
    fun openMusicPage() {
        System.setProperty("xhy.music.url", musicStub.baseUrl)
        // The host's part: Robolectric's MediaPlayer plays only the sources it is told of.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(200_000, 0) }
        rule.onNodeWithText("我的", useUnmergedTree = true).performClick()
        rule.onNodeWithText("音乐点歌").performClick()
    }

    private fun search(keywords: String) {
        // The search field is found as the node that accepts text input.
        rule.onNode(hasSetTextAction()).performTextReplacement(keywords)
        rule.onNodeWithContentDescription("搜索").performClick()
    }

    private fun play(name: String, id: Long) {
        rule.onNodeWithText(name).performClick()
        // Returns only after the view model shows this song playing, so the next step sees a
        // settled state.
        rule.eventually { viewModel.playState.value.let { it.song?.id == id && it.isPlaying } }
    }

    @Test
    fun searchListsMatchingSongsWithDetailsAndBlankKeywordsChangeNothing() {
        search("夏日")
        rule.waitForText("海边的信")
        rule.onNodeWithText("晚风").assertExists()
        rule.onNodeWithText("林夕照 / 陈小雨 - 夏日手记").assertExists()
        val results = viewModel.searchResults.value
        // "夏日" matches songs 102 and 103 in that order. The cover of 103 carries the appended size
        // parameter.
        assertEquals(listOf(102L, 103L), results.map { it.id })
        assertEquals("${musicStub.baseUrl}/cover/103.png?param=200y200", results[1].coverUrl)

        // Whitespace-only keywords must neither replace the results nor leave a search running.
        search("   ")
        rule.waitForIdle()
        assertEquals(results, viewModel.searchResults.value)
        assertFalse(viewModel.isSearching.value)
    }

    @Test
    fun tappingARowPlaysItAndPostsTheNotification() {
        search("星河")
        rule.waitForText("星河漫步")
        play("星河漫步", 101)
        assertEquals(musicStub.audioUrl(101), viewModel.playState.value.url)
        // The playlist holds only the songs that were played, here just the tapped one.
        assertEquals(listOf(101L), viewModel.playlist.value.map { it.id })

        val notifications = shadowOf(rule.activity.getSystemService(NotificationManager::class.java))
        rule.eventually {
            notifications.getNotification(MusicNotificationManager.NOTIFICATION_ID)
                ?.extras?.getString(Notification.EXTRA_TITLE) == "星河漫步"
        }
    }

    @Test
    fun aCoverThatLoadsLateNeitherOverwritesANewerNotificationNorPostsAfterStop() {
        val slowCover = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Each cover request waits one second before answering 404, so its notification work
            // ends after the next update has run.
            createContext("/") { Thread.sleep(1_000); it.sendResponseHeaders(404, -1); it.close() }
            start()
        }
        fun song(id: Long, name: String, cover: String) = PlayState(song = MusicSearchResult(id, name, listOf("林夕照"), "", cover, 1), isPlaying = true)
        val notifier = MusicNotificationManager(rule.activity)
        val notifications = shadowOf(rule.activity.getSystemService(NotificationManager::class.java))
        fun title() = notifications.getNotification(MusicNotificationManager.NOTIFICATION_ID)?.extras?.getString(Notification.EXTRA_TITLE)
        val start = System.currentTimeMillis()

        notifier.updateNotification(song(101, "星河漫步", "http://127.0.0.1:${slowCover.address.port}/101.png"))
        notifier.updateNotification(song(102, "晚风", "${musicStub.baseUrl}/cover/102.png"))
        // Waits past two seconds, so the slow cover request has ended. The title must still be the
        // newer song.
        rule.eventually { title() == "晚风" && System.currentTimeMillis() - start > 2_000 }

        notifier.updateNotification(song(101, "星河漫步", "http://127.0.0.1:${slowCover.address.port}/101.png"))
        // Stop follows right away, so the pending slow cover finishes only after the notification
        // is removed.
        notifier.stopNotification()
        rule.eventually { System.currentTimeMillis() - start > 4_000 }
        // After four seconds no notification may exist, which shows the late cover posted nothing.
        assertEquals(null, title())
        slowCover.stop(0)
    }

    @Test
    fun playPauseAndNextOnCompletionAndPreviousWrapAround() {
        search("林夕照")
        rule.waitForText("晚风")
        play("星河漫步", 101)
        play("晚风", 102)

        rule.onNodeWithContentDescription("暂停").performClick()
        assertFalse(viewModel.playState.value.isPlaying)
        rule.onNodeWithContentDescription("播放").performClick()
        assertTrue(viewModel.playState.value.isPlaying)

        // Advancing 201 seconds passes the 200 s length of 晚风, the last of two playlist entries,
        // so playback wraps to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201)) // the last song completes
        rule.eventually { viewModel.currentIndex.value == 0 && viewModel.playState.value.song?.id == 101L }
        // Previous from index 0 wraps to the last entry, index 1.
        rule.onNodeWithContentDescription("上一首").performClick()
        rule.eventually { viewModel.currentIndex.value == 1 && viewModel.playState.value.song?.id == 102L }
    }

    private fun playAndOpenLyrics() {
        search("星河")
        rule.waitForText("星河漫步")
        play("星河漫步", 101)
        rule.onNodeWithContentDescription("歌词").performClick()
    }

    /** The font sizes that the nodes with this text are drawn in. */
    private fun fontSizes(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().map { node ->
        mutableListOf<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action!!(it) }[0].layoutInput.style.fontSize
    }

    @Test
    fun lyricDialogHighlightsTheLineForThePosition() {
        playAndOpenLyrics()
        // Seeking to 6,000 ms makes 我们沿着星河走 the current line. contains is used because the same
        // text can appear in more than one node.
        viewModel.seekTo(6_000)
        rule.waitForIdle()
        assertTrue(fontSizes("我们沿着星河走").contains(16.sp)) // the dialog's current line
        assertTrue(fontSizes("风把心事吹远").contains(13.sp))
    }

    @Test
    fun downloadEnqueuesTheSongsAudioIntoMusic() {
        playAndOpenLyrics()
        rule.onNodeWithContentDescription("下载").performClick()
        rule.onNodeWithText("确定").performClick()

        val manager = rule.activity.getSystemService(DownloadManager::class.java)!!
        rule.eventually { shadowOf(manager).requestCount == 1 }
        // Reads the id of the first queued row, which is the single request counted above.
        val id = manager.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        val request = shadowOf(shadowOf(manager).getRequest(id))
        assertEquals(musicStub.audioUrl(101), request.uri.toString())
        // The file goes under Music, named after the song with an .mp3 extension.
        assertTrue(request.destination.path!!.endsWith("/Music/星河漫步.mp3"))
        assertEquals("开始下载: 星河漫步", ShadowToast.getTextOfLatestToast())
    }
}
