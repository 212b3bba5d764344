/*
 * Wraps a remote HTTP music API in suspend calls that each switch to the IO dispatcher, open a new
 * HttpURLConnection with 10-second connect and read timeouts, and parse the JSON body with
 * org.json. searchSongs runs a keyword search and then enriches the hits through a second, batched
 * detail request, while getSongDetail, getSongUrl and getLyric each fetch data for one song id.
 * Calls share no state except the base URL. Network, HTTP-status and parse failures are printed
 * and turned into an empty list, null or a lyric holding two empty strings, so callers get a
 * fallback value instead of an exception.
 */
package com.example.xhy.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MusicApiManager(private val context: Context) {
    // 替换为你部署的 API 地址
    companion object {
        // The JVM system property xhy.music.url points the app at another API server.
        private val BASE_URL: String get() = System.getProperty("xhy.music.url", "http://203.0.113.10:3000")
    }

    /**
     * Returns hits in the server's search order, with each hit replaced by its detail record when
     * one comes back; limit is sent to the server unchanged.
     */
    suspend fun searchSongs(keywords: String, limit: Int = 30): List<MusicSearchResult> = withContext(Dispatchers.IO) {
        try {
            // Keywords are URL-encoded as UTF-8 so spaces and non-ASCII characters fit in the
            // query string, e.g. "a b" is sent as "a+b".
            val urlString = "$BASE_URL/search?keywords=${URLEncoder.encode(keywords, "UTF-8")}&limit=$limit"
            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val searchResult = parseSearchResult(response)
                
                // An empty search returns at once and skips the detail request.
                if (searchResult.isEmpty()) return@withContext searchResult

                // 批量获取专辑和封面信息
                val ids = searchResult.take(30).joinToString(",") { it.id.toString() }
                // Only the first 30 ids are sent, so with limit = 50 hits 31 to 50 keep their
                // search-only data, including an empty coverUrl.
                val details = getSongDetails(ids)
                
                // Each hit is matched by id with a linear find, so the order of the detail list
                // does not matter; a hit with no matching detail, or every hit when the detail
                // call fails, stays as parsed from the search.
                searchResult.map { result ->
                    val detail = details.find { it.id == result.id }
                    detail ?: result
                }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * Takes a comma-joined id string such as "1,2,3" and inserts it into the URL without encoding;
     * failure gives an empty list, which makes searchSongs keep the raw hits.
     */
    private suspend fun getSongDetails(ids: String): List<MusicSearchResult> = withContext(Dispatchers.IO) {
        try {
            val url = URL("$BASE_URL/song/detail?ids=$ids")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                parseSongDetails(response)
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    private fun parseSongDetails(response: String): List<MusicSearchResult> {
        val list = mutableListOf<MusicSearchResult>()
        try {
            val json = JSONObject(response)
            // A body without a "songs" array yields an empty list rather than an error.
            val songs = json.optJSONArray("songs") ?: return list

            for (i in 0 until songs.length()) {
                val songObj = songs.getJSONObject(i)
                val al = songObj.optJSONObject("al")
                // A missing "al" object or "ar" array does not skip the song; it gives an empty
                // album name or an empty artist list.
                val ar = songObj.optJSONArray("ar")
                
                val artists = mutableListOf<String>()
                if (ar != null) {
                    for (j in 0 until ar.length()) {
                        artists.add(ar.getJSONObject(j).optString("name"))
                    }
                }
                
                // A non-empty picUrl gets a size query appended, e.g. "x.jpg" becomes
                // "x.jpg?param=200y200"; an empty or missing one is replaced by a fixed
                // placeholder image URL.
                val pic = al?.optString("picUrl") ?: ""
                list.add(
                    MusicSearchResult(
                        id = songObj.optLong("id"),
                        name = songObj.optString("name"),
                        artists = artists,
                        albumName = al?.optString("name") ?: "",
                        coverUrl = if (pic.isNotEmpty()) "$pic?param=200y200" else "https://picsum.photos/200",
                        duration = songObj.optLong("dt")
                    )
                )
            }
        } catch (e: Exception) {
            // An exception partway through stops the loop, but songs added before it are still
            // returned.
            e.printStackTrace()
        }
        return list
    }

    private fun parseSearchResult(response: String): List<MusicSearchResult> {
        val list = mutableListOf<MusicSearchResult>()
        try {
            val json = JSONObject(response)
            val result = json.optJSONObject("result") ?: return list
            val songs = result.optJSONArray("songs") ?: return list

            for (i in 0 until songs.length()) {
                val songObj = songs.getJSONObject(i)
                // Unlike the detail parser, a song with no "artists" array is dropped from the
                // results.
                val artistsArr = songObj.optJSONArray("artists") ?: continue
                
                val artists = mutableListOf<String>()
                for (j in 0 until artistsArr.length()) {
                    artists.add(artistsArr.getJSONObject(j).optString("name"))
                }
                
                // Search entries carry an empty coverUrl and take duration from "duration"; the
                // detail merge in searchSongs supplies the cover.
                list.add(
                    MusicSearchResult(
                        id = songObj.optLong("id"),
                        name = songObj.optString("name"),
                        artists = artists,
                        albumName = songObj.optString("album") ?: "",
                        coverUrl = "",
                        duration = songObj.optLong("duration")
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * Returns null on a non-200 status, on any exception, or when the response holds no songs.
     */
    suspend fun getSongDetail(songId: Long): MusicSearchResult? = withContext(Dispatchers.IO) {
        try {
            val url = URL("$BASE_URL/song/detail?ids=$songId")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                parseSongDetailSingle(response)
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun parseSongDetailSingle(response: String): MusicSearchResult? {
        return try {
            val json = JSONObject(response)
            val songs = json.optJSONArray("songs") ?: return null
            // Only the first entry of the array is used, even if the server sends more.
            if (songs.length() == 0) return null
            val songObj = songs.getJSONObject(0)
            val al = songObj.optJSONObject("al")
            val ar = songObj.optJSONArray("ar")
            
            val artists = mutableListOf<String>()
            if (ar != null) {
                for (j in 0 until ar.length()) {
                    artists.add(ar.getJSONObject(j).optString("name"))
                }
            }
            
            val pic = al?.optString("picUrl") ?: ""
            MusicSearchResult(
                id = songObj.optLong("id"),
                name = songObj.optString("name"),
                artists = artists,
                albumName = al?.optString("name") ?: "",
                coverUrl = if (pic.isNotEmpty()) "$pic?param=200y200" else "https://picsum.photos/200",
                duration = songObj.optLong("dt")
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * level is inserted into the query as given, without encoding.
     */
    suspend fun getSongUrl(songId: Long, level: String = "exhigh"): String? = withContext(Dispatchers.IO) {
        try {
            // 使用 v1 接口获取链接，并指定 level
            val url = URL("$BASE_URL/song/url/v1?id=$songId&level=$level")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)
                val data = json.optJSONArray("data")
                // An absent or empty "data" array gives null.
                if (data != null && data.length() > 0) {
                    // Only the first data entry is read. A missing url key gives an empty string;
                    // a JSON null url (track unavailable) gives null.
                    val item = data.getJSONObject(0)
                    if (item.opt("url") == JSONObject.NULL) null else item.optString("url")
                } else {
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Always returns a MusicLyric; every failure path gives two empty strings.
     */
    suspend fun getLyric(songId: Long): MusicLyric = withContext(Dispatchers.IO) {
        try {
            val url = URL("$BASE_URL/lyric?id=$songId")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                parseLyric(response)
            } else {
                MusicLyric("", "")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            MusicLyric("", "")
        }
    }

    private fun parseLyric(response: String): MusicLyric {
        return try {
            val json = JSONObject(response)
            val lrc = json.optJSONObject("lrc")
            val tlyric = json.optJSONObject("tlyric")
            // Each missing object gives an empty string for its own slot, so a response with "lrc"
            // but no "tlyric" produces a lyric whose second field is empty.
            MusicLyric(lrc?.optString("lyric") ?: "", tlyric?.optString("lyric") ?: "")
        } catch (e: Exception) {
            e.printStackTrace()
            MusicLyric("", "")
        }
    }
}
