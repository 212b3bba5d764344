// Part of the stand-in servers in this folder (UpdateServerStub, MusicApiStub): reading a request's
// query and sending a reply.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder

internal fun HttpExchange.query(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }

internal fun HttpExchange.reply(status: Int, contentType: String, body: ByteArray) {
    responseHeaders.add("Content-Type", contentType)
    sendResponseHeaders(status, body.size.toLong())
    responseBody.use { it.write(body) }
}

internal fun HttpExchange.replyJson(json: Any?) =
    if (json == null) reply(404, "text/plain", "not found".toByteArray())
    else reply(200, "application/json; charset=utf-8", json.toString().toByteArray())
