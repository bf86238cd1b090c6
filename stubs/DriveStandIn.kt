// Stand-in for Google Drive's REST API v3, which can't be reached here. A small HTTP server on
// loopback that keeps folders and files in memory and answers only the requests GoogleDriveHelper
// sends: files list with a `q` query, create, multipart upload and media update. A request without
// a Bearer token is refused. Start it with `main` (port argument, 0 for a free one) or in-process
// from a test, and point the system property panicbutton.drive.url at its url.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger

class DriveStandIn(port: Int = 0) {
    class Item(val id: String, var name: String, val parents: List<String>, val mimeType: String, var content: ByteArray)

    val items = java.util.concurrent.CopyOnWriteArrayList<Item>()
    private val nextId = AtomicInteger(1)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                // Errors come back here as a plain string under "error"; Drive returns an object
                // with a code and a message instead.
                reply(exchange, 400, JSONObject().put("error", e.toString()))
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ") || auth.length <= "Bearer ".length) {
            return reply(exchange, 401, JSONObject().put("error", "unauthenticated"))
        }
        val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override") ?: exchange.requestMethod
        val path = exchange.requestURI.path
        val params = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.readBytes()

        when {
            method == "GET" && path == "/drive/v3/files" -> {
                val found = items.filter { matches(it, params["q"].orEmpty()) }
                val files = JSONArray()
                // Each listed file carries only id and name, while Drive by default also returns
                // kind and mimeType.
                found.forEach { files.put(JSONObject().put("id", it.id).put("name", it.name)) }
                reply(exchange, 200, JSONObject().put("files", files))
            }
            method == "POST" && path == "/drive/v3/files" -> reply(exchange, 200, create(JSONObject(String(body, Charsets.UTF_8)), ByteArray(0)))
            method == "POST" && path == "/upload/drive/v3/files" && params["uploadType"] == "multipart" -> {
                val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
                val parts = multipart(body, boundary)
                require(parts.size == 2) { "expected metadata and media parts" }
                reply(exchange, 200, create(JSONObject(String(parts[0], Charsets.UTF_8)), parts[1]))
            }
            method == "PATCH" && path.startsWith("/upload/drive/v3/files/") && params["uploadType"] == "media" -> {
                val item = items.firstOrNull { it.id == path.substringAfterLast('/') }
                    ?: return reply(exchange, 404, JSONObject().put("error", "not found"))
                item.content = body
                reply(exchange, 200, JSONObject().put("id", item.id))
            }
            else -> reply(exchange, 404, JSONObject().put("error", "unknown request $method $path"))
        }
    }

    private fun create(metadata: JSONObject, content: ByteArray): JSONObject {
        // A file created without parents gets an empty list here. Drive instead puts such a file
        // in the My Drive root, so a "'root' in parents" query finds it there but not here.
        val parentsJson = metadata.optJSONArray("parents") ?: JSONArray()
        val item = Item(
            id = "id${nextId.getAndIncrement()}",
            name = metadata.getString("name"),
            parents = (0 until parentsJson.length()).map { parentsJson.getString(it) },
            mimeType = metadata.optString("mimeType", "application/octet-stream"),
            content = content
        )
        items += item
        return JSONObject().put("id", item.id).put("name", item.name)
    }

    // The q forms used: name = '…', '…' in parents, mimeType = '…', trashed = false, joined by and.
    private fun matches(item: Item, q: String): Boolean {
        val quoted = "'((?:\\\\.|[^'\\\\])*)'"
        return Regex("\\s+and\\s+(?=(?:[^']*'[^']*')*[^']*$)").split(q.trim()).all { term ->
            val value = Regex(quoted).find(term)?.groupValues?.get(1)?.replace(Regex("\\\\(.)"), "$1")
            when {
                term.startsWith("name =") -> item.name == value
                term.endsWith("in parents") -> value in item.parents
                term.startsWith("mimeType =") -> item.mimeType == value
                // Nothing can be trashed here, so every item passes this term. Any query term
                // other than these four fails with 400, though Drive accepts many more.
                term == "trashed = false" -> true
                else -> throw IllegalArgumentException("unsupported query term: $term")
            }
        }
    }

    private fun multipart(body: ByteArray, boundary: String): List<ByteArray> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.map { part ->
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            content.toByteArray(Charsets.ISO_8859_1)
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val server = DriveStandIn(args.firstOrNull()?.toIntOrNull() ?: 0)
    println("Drive stand-in at ${server.url} (-Dpanicbutton.drive.url=${server.url})")
}
