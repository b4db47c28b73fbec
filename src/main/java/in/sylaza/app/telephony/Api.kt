package `in`.sylaza.app.telephony

import android.content.Context
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Calls to the app's server at Prefs.apiBase, with the session's token, workspace and device.
 * An error status comes back as a Resp; a network failure throws IOException.
 */
object Api {
    class Resp(val code: Int, val body: String) {
        val ok get() = code in 200..299

        /** The body as a JSON object; a body that is not one gives an empty object. */
        fun json(): JSONObject = try { JSONObject(body) } catch (_: JSONException) { JSONObject() }
    }

    private fun open(ctx: Context, method: String, path: String): HttpURLConnection {
        val url = if (path.startsWith("http://") || path.startsWith("https://")) path
        else Prefs.apiBase(ctx).trimEnd('/') + path
        val p = Prefs.p(ctx)
        return (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 60_000
            setRequestProperty("Authorization", "Bearer ${Prefs.token(ctx)}")
            setRequestProperty("X-Workspace-Id", p.getString("workspaceId", null) ?: "")
            setRequestProperty("X-Device-Id", p.getString("deviceId", null) ?: "")
        }
    }

    private fun read(c: HttpURLConnection): Resp {
        val code = c.responseCode
        val text = (if (code < 400) c.inputStream else c.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        c.disconnect()
        return Resp(code, text)
    }

    fun json(ctx: Context, method: String, path: String, body: String?): Resp {
        val c = open(ctx, method, path)
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return read(c)
    }

    /** A multipart/form-data POST that streams body in chunks and reports the bytes sent so far. */
    fun multipart(
        ctx: Context, url: String, fields: Map<String, String>, fileField: String, fileName: String,
        contentType: String, body: InputStream, onProgress: (Long) -> Unit,
    ): Resp {
        val boundary = "----sylaza" + UUID.randomUUID()
        val c = open(ctx, "POST", url)
        c.doOutput = true
        c.setChunkedStreamingMode(64 * 1024)
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        c.outputStream.use { out ->
            val head = StringBuilder()
            fields.forEach { (k, v) ->
                head.append("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n")
            }
            head.append("--$boundary\r\nContent-Disposition: form-data; name=\"$fileField\"; ")
                .append("filename=\"$fileName\"\r\nContent-Type: $contentType\r\n\r\n")
            out.write(head.toString().toByteArray())
            val buf = ByteArray(64 * 1024)
            var sent = 0L
            while (true) {
                val n = body.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                sent += n
                onProgress(sent)
            }
            out.write("\r\n--$boundary--\r\n".toByteArray())
        }
        return read(c)
    }
}
