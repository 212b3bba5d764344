package com.example.xhy

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.MusicApiStub
import stubs.UpdateServerStub

/**
 * The README's start command (mvn -B -ntp test -Dtest=AppStart), not a test: starts the stand-in
 * servers of stubs/, points the app's settings at them, launches MainActivity under Robolectric,
 * prints the texts on the screen and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    companion object {
        init {
            val music = MusicApiStub().start()
            val update = UpdateServerStub("1.1", "${music.baseUrl}/xhy-1.1.apk", "新增音乐点歌\n修复已知问题").start()
            System.setProperty("xhy.music.url", music.baseUrl)
            System.setProperty("xhy.update.url", update.apiUrl)
            println("music API stand-in: ${music.baseUrl}, update stand-in: ${update.apiUrl}")
        }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The host's part: Robolectric's MediaPlayer plays only the sources it is told of.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1000, 0) }
        rule.waitForIdle()
        rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("text: $it") }
        }
        val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
        val out = File("target/screenshot.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${bitmap.width}x${bitmap.height} -> ${out.absolutePath}")
    }
}
