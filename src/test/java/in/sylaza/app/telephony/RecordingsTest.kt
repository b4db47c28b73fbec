package `in`.sylaza.app.telephony

import android.provider.CallLog.Calls
import android.provider.DocumentsContract
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestWorkerBuilder
import androidx.work.workDataOf
import `in`.sylaza.app.dev.Host
import `in`.sylaza.app.dev.Server
import `in`.sylaza.app.dev.StorageProvider
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Recording folders, matching, and uploads by UploadWorker, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class RecordingsTest {
    private val h = Host()
    private val server = Server("tok")
    private val dir = File(h.app.filesDir, "Recordings").apply { mkdirs() }
    private val tree = DocumentsContract.buildTreeDocumentUri(StorageProvider.AUTHORITY, dir.path)
    private val t0 = System.currentTimeMillis() - 3_600_000

    @After
    fun stop() = server.stop()

    private fun session(url: String = server.url) =
        h.call("setSession", mapOf("apiBase" to url, "workspaceId" to "ws", "accessToken" to "tok"))

    private fun recording(name: String, modified: Long) =
        File(dir, name).apply { writeBytes(ByteArray(4000) { it.toByte() }); setLastModified(modified) }

    private fun tasks() = Prefs.objects(h.app, UploadWorker.TASKS)

    @Test
    fun pickedFolderIsStoredOnceAndSavedPathsReplaceIt() {
        var first: Host.Reply? = null
        h.send("pickRecordingFolder", null) { first = it }
        assertEquals(listOf(tree.toString(), tree.toString(), null), listOf(true, true, false).map { h.ask("pickRecordingFolder", it, tree) })
        assertNull(first!!.value)
        assertEquals(listOf(tree.toString()), h.call("getRecordingPaths").value)
        h.call("saveRecordingPaths", mapOf("paths" to listOf("a", "b")))
        assertEquals(listOf("a", "b"), h.call("getRecordingPaths").value)
    }

    @Test
    fun eachRecordingGoesToTheAnsweredCallNearestItAndNewestTaskIsListedFirst() {
        h.grant("READ_CALL_LOG", "READ_PHONE_STATE")
        h.addCall("+919800000001", Calls.OUTGOING_TYPE, 60, "1", t0)
        h.addCall("+919800000002", Calls.MISSED_TYPE, 0, "1", t0 + 100_000)
        h.addCall("+919800000003", Calls.INCOMING_TYPE, 30, "1", t0 + 300_000)
        recording("a.m4a", t0 + 62_000)
        recording("b.mp3", t0 + 331_000)
        recording("c.m4a", t0 + 3_000_000)
        recording("d.amr", t0 + 100_000)
        recording("e.txt", t0 + 62_000)
        RecordingMatcher.savePaths(h.app, listOf(tree.toString()))
        assertEquals(4 to 3, RecordingMatcher.syncSince(h.app, t0))
        val listed = (h.call("listUploadTasks").value as List<*>).map { it as Map<*, *> }
        assertEquals(listOf("d.amr" to "+919800000001", "b.mp3" to "+919800000003", "a.m4a" to "+919800000001"),
            listed.map { it["name"] to it["number"] })
    }

    @Test
    fun syncedRecordingIsUploadedByWorkManager() {
        h.grant("READ_CALL_LOG", "READ_PHONE_STATE")
        session()
        h.addCall("+919800000001", Calls.OUTGOING_TYPE, 60, "1", t0)
        h.call("manualSync", mapOf("windowMs" to 3_700_000))
        h.pumpUntil(10_000) { CallSync.queuedCount(h.app) == 0 }
        h.call("saveRecordingPaths", mapOf("paths" to listOf(tree.toString())))
        recording("call.m4a", t0 + 61_000)

        assertEquals(1, (h.call("syncRecordings", mapOf("sinceTs" to t0)).value as Map<*, *>)["recordingsQueued"])
        h.pumpUntil(10_000) { tasks()[0].optString("state") == "UPLOADED" && h.events.any { it["type"] == "recordingUploaded" } }
        assertEquals(100, tasks()[0].getInt("pct"))
        assertTrue(h.events.any { it["type"] == "uploadProgress" })
        val uploaded = h.events.last { it["type"] == "recordingUploaded" }["data"] as Map<*, *>
        assertEquals(server.calls.getValue("ws")[0].getString("id") to "callId", uploaded["callId"] to uploaded["matchedBy"])
        assertEquals(4000, server.recordings.single().bytes.size)
        assertEquals(1, (h.call("listUploadTasks", mapOf("status" to "UPLOADED")).value as List<*>).size)
        assertEquals(0, (h.call("listUploadTasks", mapOf("status" to "FAILED")).value as List<*>).size)
        assertEquals(0, (h.call("syncRecordings", mapOf("sinceTs" to t0)).value as Map<*, *>)["recordingsQueued"])
    }

    private fun task(id: String, number: String, state: String = "PENDING") {
        val uri = DocumentsContract.buildDocumentUriUsingTree(tree, recording("$id.m4a", t0).path)
        Prefs.putObjects(h.app, UploadWorker.TASKS, tasks() + JSONObject().put("id", id).put("uri", uri.toString())
            .put("name", "r.m4a").put("number", number).put("callTs", t0).put("state", state))
    }

    private fun run(id: String, attempt: Int): Result = TestWorkerBuilder.from(h.app, UploadWorker::class.java,
        Executors.newSingleThreadExecutor()).setInputData(workDataOf("taskId" to id)).setRunAttemptCount(attempt).build().doWork()

    private fun state(id: String) = tasks().first { it.optString("id") == id }.let { it.optString("state") to it.optString("error") }

    @Test
    fun uploadWaitsForItsCallOnThreeRunsThenGoesAheadAndTakesAConflictAsDone() {
        task("done", "+919800000001", "UPLOADED")
        assertTrue(run("done", 0) is Result.Success)
        session()
        task("t1", "+919800000001")
        Prefs.putObjects(h.app, CallSync.QUEUE, listOf(JSONObject().put("ts", t0)))
        assertTrue(run("t1", 0) is Result.Retry)
        assertTrue(run("t1", 2) is Result.Retry)
        assertTrue(run("t1", 3) is Result.Success)
        assertEquals("UPLOADED" to "", state("t1"))
        task("t2", "+919800000001")
        assertTrue(run("t2", 3) is Result.Success)
        assertEquals(1, server.recordings.size)
    }

    @Test
    fun uploadFailsForGoodOnAPermanentStatusOrTheFifthAttemptAndCanBeRetried() {
        session()
        task("bad", "")
        assertTrue(run("bad", 0) is Result.Failure)
        assertEquals("FAILED" to "phone and recordedAt are required", state("bad"))

        val down = Server("tok").also { it.stop() }
        session(down.url)
        task("t1", "+919800000001")
        assertTrue(run("t1", 0) is Result.Retry)
        assertEquals("PENDING", state("t1").first)
        assertTrue(state("t1").second.isNotEmpty())
        assertTrue(run("t1", 4) is Result.Failure)
        assertEquals("FAILED", state("t1").first)

        session()
        h.call("retryUploadTasks", mapOf("ids" to listOf("t1")))
        h.pumpUntil(10_000) { state("t1").first == "UPLOADED" }
        assertEquals("UPLOADED", state("t1").first)
    }
}
