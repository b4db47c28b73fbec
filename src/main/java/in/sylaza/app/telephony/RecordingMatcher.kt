package `in`.sylaza.app.telephony

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.util.UUID
import kotlin.math.abs
import org.json.JSONObject

/** Finds new recordings in the picked folders, matches each to its call and queues its upload. */
object RecordingMatcher {
    private const val PATHS = "recording_paths"
    private const val WINDOW_MS = 5 * 60_000L

    fun paths(ctx: Context) = Prefs.strings(ctx, PATHS)

    fun savePaths(ctx: Context, paths: List<String>) = Prefs.putStrings(ctx, PATHS, paths)

    /** How far lastModified lies from the call's span; 0 inside it. */
    private fun distance(call: Map<String, Any?>, lastModified: Long): Long {
        val start = call["ts"] as Long
        val end = start + (call["durationSec"] as Long) * 1000
        return if (lastModified in start..end) 0 else minOf(abs(lastModified - start), abs(lastModified - end))
    }

    /** Answers the recordings found since then and the upload tasks queued for them. */
    fun syncSince(ctx: Context, since: Long): Pair<Int, Int> {
        val calls = CallLogReader.read(ctx, since - WINDOW_MS, null).filter { (it["durationSec"] as Long) > 0 }
        val queued = ArrayList<JSONObject>()
        var found = 0
        synchronized(UploadWorker::class.java) {
            val tasks = Prefs.objects(ctx, UploadWorker.TASKS)
            val known = tasks.map { it.optString("uri") }.toSet()
            for (path in paths(ctx)) {
                val tree = Uri.parse(path)
                val children = try {
                    DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
                } catch (_: IllegalArgumentException) { continue } // not a folder picked as a tree
                val cols = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED)
                ctx.contentResolver.query(children, cols, null, null, null)?.use { c ->
                    while (c.moveToNext()) {
                        val modified = c.getLong(3)
                        if (c.getString(2)?.startsWith("audio/") != true || modified < since) continue
                        found++
                        val uri = DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0)).toString()
                        if (uri in known) continue
                        val call = calls.minByOrNull { distance(it, modified) }
                            ?.takeIf { distance(it, modified) <= WINDOW_MS } ?: continue
                        queued.add(JSONObject()
                            .put("id", UUID.randomUUID().toString()).put("uri", uri).put("name", c.getString(1))
                            .put("number", call["number"]).put("callTs", call["ts"])
                            .put("durationSec", call["durationSec"]).put("state", "PENDING")
                            .put("pct", 0).put("attempts", 0).put("error", ""))
                    }
                }
            }
            Prefs.putObjects(ctx, UploadWorker.TASKS, tasks + queued)
        }
        queued.forEach { UploadWorker.enqueue(ctx, it.getString("id")) }
        return Pair(found, queued.size)
    }
}
