/*
 * Calls MusicApiManager against local HTTP servers. Search must drop songs without artists and
 * fill in each song's own album, duration, cover and artists. Refused connections and a null track
 * URL must give empty or null results.
 */
package com.example.xhy

import androidx.test.core.app.ApplicationProvider
import com.example.xhy.data.MusicApiManager
import com.example.xhy.data.MusicLyric
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MusicApiManagerTest {
    private val api = MusicApiManager(ApplicationProvider.getApplicationContext())

    @Test
    fun searchDropsSongsWithoutArtistsAndTakesEachSongsOwnDetails() = runBlocking {
        // Set after api was built, so the manager must read the base URL at call time for this to
        // take effect.
        System.setProperty("xhy.music.url", musicStub.baseUrl)
        assertEquals(emptyList<Any>(), api.searchSongs("纯音乐集")) // its only song has no artists

        val songs = api.searchSongs("林夕照")
        assertEquals(listOf(101L, 102L), songs.map { it.id })
        assertEquals(listOf("夜航", "夏日手记"), songs.map { it.albumName })
        assertEquals(listOf(200_000L, 185_000L), songs.map { it.duration })
        // The manager appends ?param=200y200 to the cover URL it receives.
        assertEquals("${musicStub.baseUrl}/cover/102.png?param=200y200", songs[1].coverUrl)
        assertEquals(listOf("林夕照", "陈小雨"), songs[1].artists)
    }

    @Test
    fun failedCallsGiveTheDocumentedEmptyResults() = runBlocking {
        // Binds a free port and closes it at once, so connections to it are refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("xhy.music.url", "http://127.0.0.1:$closedPort")
        assertEquals(emptyList<Any>(), api.searchSongs("晚风"))
        assertNull(api.getSongUrl(102))
        assertNull(api.getSongDetail(102))
        assertEquals(MusicLyric("", ""), api.getLyric(102))

        val unavailable = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A length of 0 in sendResponseHeaders means a chunked body, so the JSON can be
            // written without declaring its size.
            createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("""{"data":[{"id":102,"url":null}]}""".toByteArray()) } }
            start()
        }
        System.setProperty("xhy.music.url", "http://127.0.0.1:${unavailable.address.port}")
        assertNull(api.getSongUrl(102)) // a track the server reports unavailable
        unavailable.stop(0)
    }
}
