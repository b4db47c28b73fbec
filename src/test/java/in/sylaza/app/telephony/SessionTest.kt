/*
 * Drives session, debug mode, call context, SIM mode, placeCall and the event outbox through
 * Host's method channel, then checks the outcome in the app's preferences and Robolectric shadows.
 * Prefs.p gives the preferences the app writes. Prefs.token and Prefs.apiBase read values the
 * tests compare against those preferences.
 */
package `in`.sylaza.app.telephony

import android.telecom.TelecomManager
import `in`.sylaza.app.dev.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Session, debug flag, call context, SIMs and the event stream, through MainActivity's channel. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val h = Host()
    /**
     * A getter, so each use asks Prefs.p for the preferences of the current app.
     */
    private val prefs get() = Prefs.p(h.app)

    @Test
    fun sessionKeepsTheTokenApartAndClearSessionDropsOnlyItsKeys() {
        h.call("setSession", mapOf("apiBase" to "http://localhost:1", "workspaceId" to "ws", "accessToken" to "secret"))
        h.call("setDevice", mapOf("deviceId" to "d1"))
        h.call("setDebugMode", mapOf("enabled" to true))
        assertEquals("secret", Prefs.token(h.app))
        // The token is readable through Prefs.token, yet no value in the preferences equals it.
        assertFalse(prefs.all.values.contains("secret"))
        assertEquals(0, (h.call("heartbeat").value as Map<*, *>)["queued"])
        assertEquals(true, h.call("getDebugMode").value)

        // clearSession must drop the token, workspaceId and deviceId, while apiBase and debug mode
        // survive, as the lines below assert.
        assertEquals(true, h.call("clearSession").value)
        assertEquals("", Prefs.token(h.app))
        assertNull(prefs.getString("workspaceId", null))
        assertNull(prefs.getString("deviceId", null))
        assertEquals("http://localhost:1", Prefs.apiBase(h.app))
        assertEquals(true, h.call("getDebugMode").value)
    }

    @Test
    fun callContextIsKeptUntilCleared() {
        h.call("prepareCall", mapOf("number" to "+919800000001", "leadId" to "L1"))
        assertEquals("L1", prefs.getString("ctx_leadId", null))
        h.call("clearCallContext")
        // All three ctx_ keys must be gone, not only the one set by leadId.
        assertFalse(prefs.contains("ctx_leadId") || prefs.contains("ctx_number") || prefs.contains("ctx_ts"))
    }

    @Test
    fun simCardsCarryTheirModeAndPlaceCallUsesTheChosenSlot() {
        h.call("setSimMode", mapOf("simId" to "2", "mode" to "PERSONAL"))
        // No mode is given for SIM 1, and getSimCards reports it as BLOCKED. The list follows
        // Host's SIMs, with id 1 first and id 2 second.
        h.call("setSimMode", mapOf("simId" to "1"))
        val sims = h.call("getSimCards").value as List<*>
        assertEquals(listOf("BLOCKED", "PERSONAL"), sims.map { (it as Map<*, *>)["mode"] })
        // An empty number is refused as bad_args before the missing CALL_PHONE permission is
        // reported.
        assertEquals("bad_args", h.call("placeCall", mapOf("number" to "")).error)
        assertEquals("permission_denied", h.call("placeCall", mapOf("number" to "+919800000001")).error)

        h.grant("CALL_PHONE")
        // Slot 1 is Host's second SIM, whose phone account id is "2", as asserted below.
        assertEquals(true, h.call("placeCall", mapOf("number" to "+919800000001", "simSlot" to 1)).value)
        val placed = shadowOf(h.app.getSystemService(TelecomManager::class.java)).allOutgoingCalls.single()
        assertEquals("tel:%2B919800000001", placed.address.toString())
        assertEquals("2", placed.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
            android.telecom.PhoneAccountHandle::class.java)!!.id)
        // placeCall also stores the dialled number as call context.
        assertEquals("+919800000001", prefs.getString("ctx_number", null))
    }

    @Test
    fun eventsWaitInOrderUntilSomeoneListensAndArriveOnce() {
        // Stops listening so nothing can be delivered, and drops the events received while Host
        // started.
        h.cancel()
        h.events.clear()
        // Emits from another thread, joined before pumping, so the three events are all queued
        // before the looper runs.
        val worker = Thread { (1..3).forEach { CallEventBus.emit(h.app, "tick", mapOf("n" to it)) } }
        worker.start()
        worker.join()
        h.pumpUntil(0) { true }
        // With no listener, the events wait as three entries under event_outbox.
        assertEquals(3, Prefs.objects(h.app, "event_outbox").size)
        assertTrue(h.events.isEmpty())
        // Listening twice must not replay anything. The events arrive once, in emit order, and the
        // outbox key is then removed.
        h.listen()
        h.listen()
        assertEquals(listOf(1, 2, 3), h.events.map { (it["data"] as Map<*, *>)["n"] })
        assertFalse(prefs.contains("event_outbox"))
    }
}
