// Stand-in for the music API server (MusicApiManager.BASE_URL), which can't be had here. It serves
// its own small catalogue: /search?keywords=&limit= (name, artists or album containing the
// keywords), /song/detail?ids=, /song/url/v1?id=&level= (a URL of the audio below), /lyric?id= (an
// LRC lyric, with a translation where the song has one), and the audio (/audio/ID.wav, a short
// tone) and cover (/cover/ID.png, one solid colour) that those answers point at.
package stubs

import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class MusicApiStub {
    class Song(
        val id: Long,
        val name: String,
        val artists: List<String>,
        val album: String,
        val duration: Long,
        val lyric: List<String>,
        val translation: List<String> = emptyList(),
        val coverRgb: Int
    )

    val catalogue = listOf(
        Song(101, "星河漫步", listOf("林夕照"), "夜航", 200_000,
            listOf("夜色刚刚落下", "我们沿着星河走", "风把心事吹远", "直到天亮"),
            listOf("Night has just fallen", "We walk along the stars", "The wind blows worries away", "Until dawn"), 0x3F51B5),
        Song(102, "晚风", listOf("林夕照", "陈小雨"), "夏日手记", 185_000,
            listOf("晚风吹过街角", "路灯一盏盏亮起", "你说不必着急"), coverRgb = 0xFF7043),
        Song(103, "海边的信", listOf("陈小雨"), "夏日手记", 210_000,
            listOf("写给海边的你", "潮水带走了回信", "我仍在等"), coverRgb = 0x26A69A),
        Song(104, "雨后", emptyList(), "纯音乐集", 150_000, emptyList(), coverRgb = 0x78909C)
    )

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The address that MusicApiManager.BASE_URL is pointed at. */
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    fun audioUrl(id: Long) = "$baseUrl/audio/$id.wav"

    fun start(): MusicApiStub {
        server.createContext("/") { exchange ->
            val query = exchange.query()
            val path = exchange.requestURI.path
            when {
                path.startsWith("/audio/") -> song(path.removePrefix("/audio/").substringBefore("."))
                    ?.let { exchange.reply(200, "audio/wav", tone(it)) } ?: exchange.replyJson(null)
                path.startsWith("/cover/") -> song(path.removePrefix("/cover/").substringBefore("."))
                    ?.let { exchange.reply(200, "image/png", cover(it)) } ?: exchange.replyJson(null)
                else -> exchange.replyJson(answer(path, query))
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun song(id: String?) = catalogue.find { it.id.toString() == id }

    private fun answer(path: String, query: Map<String, String>): JSONObject? = when (path) {
        "/search" -> {
            val keywords = query["keywords"].orEmpty().trim()
            val found = catalogue.filter { song ->
                keywords.isNotEmpty() && (listOf(song.name, song.album) + song.artists).any { it.contains(keywords, ignoreCase = true) }
            }.take(query["limit"]?.toIntOrNull() ?: 30)
            JSONObject().put("code", 200).put("result", JSONObject().put("songCount", found.size).put("songs", JSONArray(found.map { song ->
                JSONObject().put("id", song.id).put("name", song.name).put("album", song.album).put("duration", song.duration)
                    // A song with no known artist comes without the artists array.
                    .apply { if (song.artists.isNotEmpty()) put("artists", artistArray(song)) }
            })))
        }
        "/song/detail" -> {
            val ids = query["ids"].orEmpty().split(",")
            JSONObject().put("code", 200).put("songs", JSONArray(catalogue.filter { it.id.toString() in ids }.map { song ->
                JSONObject().put("id", song.id).put("name", song.name).put("dt", song.duration).put("ar", artistArray(song))
                    .put("al", JSONObject().put("name", song.album).put("picUrl", "$baseUrl/cover/${song.id}.png"))
            }))
        }
        "/song/url/v1" -> song(query["id"])?.let { song ->
            JSONObject().put("code", 200).put("data", JSONArray().put(
                JSONObject().put("id", song.id).put("url", audioUrl(song.id)).put("level", query["level"] ?: "standard")))
        }
        "/lyric" -> song(query["id"])?.let { song ->
            JSONObject().put("code", 200).put("lrc", JSONObject().put("lyric", lrc(song.lyric)))
                .apply { if (song.translation.isNotEmpty()) put("tlyric", JSONObject().put("lyric", lrc(song.translation))) }
        }
        else -> null
    }

    private fun artistArray(song: Song) = JSONArray(song.artists.map { JSONObject().put("name", it) })

    // One line every five seconds, as [mm:ss.xx] text.
    private fun lrc(lines: List<String>) = lines.mapIndexed { i, line ->
        "[%02d:%02d.00]%s".format(i * 5 / 60, i * 5 % 60, line)
    }.joinToString("\n")

    // One second of a sine tone, 8 kHz 16-bit mono WAV, pitched by the song's id.
    private fun tone(song: Song): ByteArray {
        val rate = 8000
        val out = ByteArrayOutputStream()
        fun le(value: Int, bytes: Int) = repeat(bytes) { out.write(value shr (8 * it) and 0xFF) }
        out.write("RIFF".toByteArray()); le(36 + rate * 2, 4); out.write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(rate, 4); le(rate * 2, 4); le(2, 2); le(16, 2)
        out.write("data".toByteArray()); le(rate * 2, 4)
        val pitch = 220.0 + (song.id % 100) * 20
        repeat(rate) { le((sin(2 * PI * pitch * it / rate) * 8000).toInt(), 2) }
        return out.toByteArray()
    }

    private fun cover(song: Song): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 64, 64, IntArray(64 * 64) { song.coverRgb }, 0, 64)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
