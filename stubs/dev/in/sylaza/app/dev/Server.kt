// Stand-in for the app's REST server (apiBase), run on this machine with the JDK's HTTP server.
// It keeps calls and recordings in memory and prints one line per request.
package `in`.sylaza.app.dev

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.OffsetDateTime
import kotlin.math.abs
import org.json.JSONObject

class Server(private val token: String, port: Int = 0) {
    class Recording(val phone: String, val recordedAt: String, val bytes: ByteArray, val callId: String)

    private val http = HttpServer.create(InetSocketAddress("localhost", port), 0)
    /** Calls per workspace, in the order they came. */
    val calls = HashMap<String, MutableList<JSONObject>>()
    val recordings = ArrayList<Recording>()
    private val tickets = HashMap<String, JSONObject>()
    private var next = 1
    val url get() = "http://localhost:${http.address.port}"

    init {
        http.createContext("/") { ex ->
            val (code, reply) = try {
                synchronized(this) { handle(ex) }
            } catch (e: Exception) {
                500 to JSONObject().put("message", e.toString())
            }
            val out = reply.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun msg(code: Int, text: String) = code to JSONObject().put("message", text)

    private fun handle(ex: HttpExchange): Pair<Int, JSONObject> {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") return msg(401, "unauthorized")
        val workspace = ex.requestHeaders.getFirst("X-Workspace-Id") ?: ""
        val body = ex.requestBody.readBytes()
        val route = "${ex.requestMethod} ${ex.requestURI.path}"
        return when (route) {
            "POST /api/calls" -> {
                val call = JSONObject(String(body)).put("id", "call-${next++}")
                calls.getOrPut(workspace) { ArrayList() }.add(call)
                println("server: stored call $call in workspace '$workspace'")
                200 to JSONObject().put("id", call.getString("id"))
            }
            "POST /api/calls/recordings/tickets" -> {
                val t = JSONObject(String(body))
                if (t.optString("phone").isEmpty() || t.optString("recordedAt").isEmpty())
                    return msg(400, "phone and recordedAt are required")
                val id = "ticket-${next++}"
                tickets[id] = t.put("workspace", workspace)
                println("server: ticket $id for $t")
                200 to JSONObject().put("ticket", id).put("uploadUrl", "/api/calls/recordings/upload")
            }
            "POST /api/calls/recordings/upload" -> upload(ex.requestHeaders.getFirst("Content-Type"), body)
            else -> msg(404, "no route $route")
        }
    }

    /** Parses the multipart body: each part's headers and bytes, by its field name. */
    private fun parts(contentType: String, body: ByteArray): Map<String, Pair<String, ByteArray>> {
        val boundary = "--" + contentType.substringAfter("boundary=")
        val text = String(body, Charsets.ISO_8859_1)
        return text.split(boundary).drop(1).dropLast(1).associate { part ->
            val head = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            head.substringAfter("name=\"").substringBefore('"') to
                (head to content.toByteArray(Charsets.ISO_8859_1))
        }
    }

    private fun upload(contentType: String, body: ByteArray): Pair<Int, JSONObject> {
        val parts = parts(contentType, body)
        val ticketId = parts["ticket"]?.second?.let { String(it) } ?: ""
        val t = tickets[ticketId] ?: return msg(404, "unknown ticket")
        val (head, bytes) = parts["file"] ?: return msg(400, "file is required")
        val type = head.substringAfter("Content-Type:", "").trim()
        if (!type.startsWith("audio/")) return msg(415, "unsupported type '$type'")
        val phone = t.getString("phone")
        val at = t.getString("recordedAt")
        if (recordings.any { it.phone == phone && it.recordedAt == at && it.bytes.size == bytes.size })
            return msg(409, "recording already stored")
        val atMs = OffsetDateTime.parse(at).toInstant().toEpochMilli()
        val nearest = calls[t.getString("workspace")].orEmpty().filter { it.optString("phone") == phone }
            .minByOrNull { abs(OffsetDateTime.parse(it.getString("startedAt")).toInstant().toEpochMilli() - atMs) }
        val (callId, matchedBy) = when {
            t.optString("callId").isNotEmpty() -> t.getString("callId") to "callId"
            nearest != null -> nearest.getString("id") to "phone"
            else -> "" to "none"
        }
        recordings.add(Recording(phone, at, bytes, callId))
        println("server: stored recording of $phone at $at, ${bytes.size} bytes, call '$callId' by $matchedBy")
        return 200 to JSONObject().put("callId", callId).put("matchedBy", matchedBy)
    }
}
