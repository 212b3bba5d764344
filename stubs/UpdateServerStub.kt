// Stand-in for the app's update server (UpdateChecker.API_URL), which can't be had here. It answers
// GET /api.php?version=V from its own configured latest version: code 1 with version, url and
// content when that version is newer than V, otherwise code 0 with msg. Any other path is 404.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

class UpdateServerStub(
    private val latestVersion: String,
    private val downloadUrl: String,
    private val content: String
) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The URL that UpdateChecker.API_URL is pointed at. */
    val apiUrl get() = "http://127.0.0.1:${server.address.port}/api.php"

    fun start(): UpdateServerStub {
        server.createContext("/") { exchange ->
            val reply = when {
                exchange.requestURI.path != "/api.php" -> null
                isNewer(latestVersion, exchange.query()["version"].orEmpty()) -> JSONObject()
                    .put("code", 1).put("version", latestVersion).put("url", downloadUrl).put("content", content)
                else -> JSONObject().put("code", 0).put("msg", "当前已是最新版本（最新 $latestVersion）")
            }
            exchange.replyJson(reply)
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    // Compares dotted versions part by part as numbers: 1.10 is newer than 1.9, 1.0.1 than 1.0.
    private fun isNewer(latest: String, current: String): Boolean {
        val a = latest.split(".").map { it.toIntOrNull() ?: 0 }
        val b = current.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }
}
