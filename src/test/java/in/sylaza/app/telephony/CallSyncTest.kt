package `in`.sylaza.app.telephony

import android.provider.CallLog.Calls
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import `in`.sylaza.app.dev.Host
import `in`.sylaza.app.dev.Server
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The call log and call sync, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CallSyncTest {
    private val h = Host()
    private val server = Server("tok")
    private val t0 = System.currentTimeMillis() - 600_000

    @After
    fun stop() = server.stop()

    private fun session() = h.call("setSession", mapOf("apiBase" to server.url, "workspaceId" to "ws", "accessToken" to "tok"))

    private fun queue() = Prefs.objects(h.app, CallSync.QUEUE)

    @Test
    fun readCallLogFiltersByTimeAndNumberAndNeedsThePermission() {
        h.addCall("+919800000001", Calls.INCOMING_TYPE, 60, "1", t0)
        h.addCall("+919800000002", Calls.MISSED_TYPE, 0, "2", t0 + 1000)
        assertEquals(emptyList<Any>(), h.call("readCallLog").value)
        h.grant("READ_CALL_LOG", "READ_PHONE_STATE")
        assertEquals(listOf("INCOMING", "MISSED"), (h.call("readCallLog").value as List<*>).map { (it as Map<*, *>)["type"] })
        val late = h.call("readCallLog", mapOf("sinceMillis" to t0 + 1)).value as List<*>
        assertEquals(listOf("+919800000002"), late.map { (it as Map<*, *>)["number"] })
        val one = h.call("readCallLog", mapOf("number" to "09800000001")).value as List<*>
        assertEquals(listOf(t0), one.map { (it as Map<*, *>)["ts"] })
    }

    @Test
    fun syncQueuesNewCallsOnceLeavesOutBlockedOnesAndTagsThePreparedCall() {
        h.grant("READ_CALL_LOG", "READ_PHONE_STATE")
        h.call("setBlocklist", mapOf("personal" to listOf("+919800000009"), "enterprise" to emptyList<String>()))
        h.call("setSimMode", mapOf("simId" to "2", "mode" to "BLOCKED"))
        h.call("prepareCall", mapOf("number" to "+919800000003", "leadId" to "L3", "taskId" to "T3"))
        h.addCall("+919800000003", Calls.OUTGOING_TYPE, 10, "1", t0)
        val now = System.currentTimeMillis()
        h.addCall("09800000009", Calls.INCOMING_TYPE, 10, "1", now + 1000)
        h.addCall("+919800000004", Calls.INCOMING_TYPE, 10, "2", now + 2000)
        h.addCall("+919800000003", Calls.OUTGOING_TYPE, 20, "1", now + 3000)
        h.addCall("+919800000005", Calls.INCOMING_TYPE, 30, "1", now + 4000)

        assertEquals(3, (h.call("syncRecordings", mapOf("sinceTs" to t0)).value as Map<*, *>)["calls"])
        assertEquals(0, (h.call("manualSync", mapOf("windowMs" to 700_000)).value as Map<*, *>)["calls"])
        val tagged = queue().map { it.optString("number") to it.optString("leadId") + it.optString("taskId") }
        assertEquals(listOf("+919800000003" to "", "+919800000003" to "L3T3", "+919800000005" to ""), tagged)
    }

    @Test
    fun drainCallsPostsTheQueueAndKeepsEachServerId() {
        h.grant("READ_CALL_LOG", "READ_PHONE_STATE")
        h.call("prepareCall", mapOf("number" to "+919800000001", "leadId" to "L1"))
        Prefs.p(h.app).edit().putLong("ctx_ts", t0).apply()
        h.addCall("+919800000001", Calls.OUTGOING_TYPE, 42, "1", t0 + 590_000)
        h.addCall("+919800000002", Calls.INCOMING_TYPE, 7, "2", t0 + 595_000)
        h.call("manualSync", mapOf("windowMs" to 60_000))
        h.pumpUntil(1500) { false }
        assertEquals(2, CallSync.queuedCount(h.app)) // no session yet: the work waits

        session()
        assertEquals(2, h.call("drainCalls").value)
        h.pumpUntil(10_000) { queue().isEmpty() }
        val stored = server.calls.getValue("ws")
        assertEquals(listOf("L1", ""), stored.map { it.optString("leadId") })
        assertEquals(42, stored[0].getInt("durationSeconds"))
        val ts = h.call("readCallLog").value as List<*>
        assertEquals(stored.map { it.getString("id") }, ts.map { CallUploader.serverCallId(h.app, (it as Map<*, *>)["ts"] as Long) })
    }

    private fun upload(apiBase: String?): ListenableWorker.Result {
        if (apiBase != null) h.call("setSession", mapOf("apiBase" to apiBase, "workspaceId" to "ws", "accessToken" to "tok"))
        Prefs.putObjects(h.app, CallSync.QUEUE, listOf(JSONObject().put("ts", t0).put("number", "+919800000001")))
        return TestWorkerBuilder.from(h.app, CallUploader::class.java, Executors.newSingleThreadExecutor()).build().doWork()
    }

    @Test
    fun uploaderRetriesWithoutSessionOrServerAndDropsARefusedCall() {
        assertTrue(upload(null) is ListenableWorker.Result.Retry)
        val down = Server("tok").also { it.stop() }
        assertTrue(upload(down.url) is ListenableWorker.Result.Retry)
        assertTrue(CallUploader.isQueued(h.app, t0))
        // A base the server has no route under answers 404: the call is dropped, with no id kept.
        assertTrue(upload(server.url + "/old") is ListenableWorker.Result.Success)
        assertFalse(CallUploader.isQueued(h.app, t0))
        assertNull(CallUploader.serverCallId(h.app, t0))
    }
}
