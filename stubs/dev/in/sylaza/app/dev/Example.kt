// The start example: does the Dart side's part under Robolectric. It reads lines from standard
// input, `METHOD` or `METHOD {json arguments}`, sends each on sylaza/telephony and prints each reply
// and event as a JSON line. What the phone's user and system do comes as `!grant PERMISSION...`,
// `!result OK URI`, `!result CANCELED` and `!call NUMBER TYPE SECONDS [SIM]`.
// The server stand-in listens on localhost, port -Dserver.port (8787), token -Dserver.token (dev-token).
package `in`.sylaza.app.dev

import android.net.Uri
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import `in`.sylaza.app.telephony.CallLogReader
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Example {
    private fun json(v: Any?) = JSONObject.wrap(v) ?: JSONObject.NULL

    @Test
    fun run() {
        val server = Server(System.getProperty("server.token", "dev-token"),
            System.getProperty("server.port", "8787").toInt())
        println("server: ${server.url}")
        val host = Host { println(JSONObject().put("event", it["type"]).put("data", json(it["data"]))) }
        host.onStarted = { println(JSONObject().put("started", it.action).put("data", it.dataString ?: JSONObject.NULL)) }
        for (line in System.`in`.bufferedReader().lineSequence().map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = line.split(Regex("\\s+"))
            when (words[0]) {
                "!grant" -> host.grant(*words.drop(1).toTypedArray())
                "!result" -> if (!host.result(words.getOrNull(1) == "OK", words.getOrNull(2)?.let { Uri.parse(it) }))
                    println(JSONObject().put("error", "nothing is waiting for a result"))
                "!call" -> host.addCall(words[1],
                    CallLogReader.TYPES.filterValues { it == words[2].uppercase() }.keys.firstOrNull() ?: 0, words[3].toLong(), words.getOrNull(4))
                else -> {
                    val method = line.substringBefore(' ')
                    val args = line.substringAfter(' ', "").ifEmpty { null }?.let { Host.plain(JSONObject(it)) }
                    var replied = false
                    host.send(method, args as Map<String, Any?>?) { r ->
                        replied = true
                        println(if (r.error == null) JSONObject().put("reply", method).put("value", json(r.value))
                        else JSONObject().put("reply", method).put("error", r.error).put("message", r.message ?: JSONObject.NULL))
                    }
                    // A reply that waits for the user (a dialog, a picker) comes after a later line.
                    host.pumpUntil(20_000) { replied || host.waitsForUser() }
                }
            }
            // Events and background work that follow settle before the next line.
            var seen = host.events.size
            var quietSince = System.currentTimeMillis()
            host.pumpUntil(15_000) {
                if (host.events.size != seen) { seen = host.events.size; quietSince = System.currentTimeMillis() }
                System.currentTimeMillis() - quietSince > 500
            }
        }
        // Work still due (an upload after its backoff) may finish, within a minute, before the example ends.
        val work = WorkManager.getInstance(host.app)
        host.pumpUntil(60_000) {
            work.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).get().isEmpty()
        }
        server.stop()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Example::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
