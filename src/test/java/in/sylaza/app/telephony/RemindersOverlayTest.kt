/*
 * Checks that reminders become alarms and that a fired reminder posts a notification whose tap
 * opens a route. Checks that clearing reminders or the session drops the alarms. Checks that the
 * status overlay shows only with the overlay permission. Every call goes through Host, and
 * replies, alarm receivers and taps happen only while pumpUntil runs the main looper.
 */
package `in`.sylaza.app.telephony

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.view.WindowManager
import android.widget.TextView
import `in`.sylaza.app.dev.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Reminders fired and tapped as the phone would, and the status overlay. */
@RunWith(RobolectricTestRunner::class)
class RemindersOverlayTest {
    /**
     * Each test instance builds its own Host, which starts MainActivity and listens on the event
     * stream before the first call.
     */
    private val h = Host()
    /**
     * A getter, so each use rereads the shadow AlarmManager and sees alarms that later calls
     * cancelled or cleared.
     */
    private val alarms get() = shadowOf(h.app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notifications get() = shadowOf(h.app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * whenMs is the id times 10^12 ms (5 gives 5_000_000_000_000), so trigger times tell reminders
     * apart, and the phone ends in the id (6 gives +919800000006).
     */
    private fun remind(id: Int) = h.call("scheduleReminder", mapOf("id" to "$id", "whenMs" to id * 1_000_000_000_000L,
        "title" to "Call $id", "body" to "Follow up", "leadId" to "L$id", "phone" to "+91980000000$id"))

    /**
     * Fires the alarm at that index of the scheduled list, then pumps the looper once (timeout 0)
     * so the receiver can post. It returns the newest notification.
     */
    private fun fire(alarm: Int): Notification {
        shadowOf(h.app.getSystemService(AlarmManager::class.java)).fireAlarm(alarms[alarm])
        h.pumpUntil(0) { true }
        return notifications.last()
    }

    @Test
    fun firedReminderPostsItsNotificationWhoseTapOpensTheRoute() {
        remind(5)
        remind(6)
        // Sorted, because the order of the shadow's alarm list is not what is checked.
        assertEquals(listOf(5_000_000_000_000L, 6_000_000_000_000L), alarms.map { it.triggerAtMs }.sorted())
        h.call("cancelReminder", mapOf("id" to "5"))
        // single() fails if the cancel removed both alarms or neither.
        assertEquals(6_000_000_000_000L, alarms.single().triggerAtMs)
        val n = fire(0)
        assertEquals("Call 6", n.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(n.fullScreenIntent)
        // The tap starts MainActivity, and pumpUntil hands that intent to controller.newIntent,
        // which produces the openRoute event.
        n.contentIntent.send()
        h.pumpUntil(5000) { h.events.any { it["type"] == "openRoute" } }
        // The phone's + is percent-encoded as %2B in the route's query.
        assertEquals("/lead?leadId=L6&phone=%2B919800000006", (h.events.last()["data"] as Map<*, *>)["route"])
    }

    @Test
    fun remindersGoWithClearRemindersOrClearSessionAndFullScreenCanBeOff() {
        // Turned off before scheduling, so the notification posted later carries no full-screen
        // intent.
        h.call("setFullScreenReminders", mapOf("enabled" to false))
        remind(1)
        remind(2)
        assertNull(fire(1).fullScreenIntent)
        h.call("clearReminders")
        assertEquals(0, alarms.size)
        remind(3)
        // clearSession also cancels pending reminders, as the alarm count going back to 0 shows.
        h.call("clearSession")
        assertEquals(0, alarms.size)
    }

    @Test
    fun overlayShowsOnlyWithPermissionUpdatesInPlaceAndTapsThrough() {
        // Rereads the views attached to the shadow window manager on each call and keeps only
        // TextViews.
        val views = { Shadow.extract<ShadowWindowManagerImpl>(h.app.getSystemService(WindowManager::class.java)).views.filterIsInstance<TextView>() }
        val shown = { (h.call("getAppInfo").value as Map<*, *>)["overlayShown"] }
        val show = mapOf("state" to "RINGING", "number" to "+919800000001", "leadName" to "Asha")
        // Without the overlay permission, overlayShow answers false and attaches no view.
        assertEquals(false, h.call("overlayShow", show).value)
        assertEquals(0, views().size)
        // Host turns this name into ShadowSettings.setCanDrawOverlays rather than a runtime grant.
        h.grant("SYSTEM_ALERT_WINDOW")
        assertEquals(true, h.call("overlayShow", show).value)
        assertEquals(true, h.call("overlayUpdate", show + ("state" to "ACTIVE") + ("sync" to "synced")).value)
        // single() shows that overlayUpdate changed the shown view in place instead of adding a
        // second one.
        val view = views().single() as TextView
        // The text is state, number, leadName and sync, one per line.
        assertEquals("ACTIVE\n+919800000001\nAsha\nsynced", view.text.toString())
        assertEquals(true, shown())
        // The click reaches Dart as an overlayAction event carrying action open and the shown
        // number.
        view.performClick()
        h.pumpUntil(5000) { h.events.any { it["type"] == "overlayAction" } }
        assertEquals(mapOf("action" to "open", "number" to "+919800000001"), h.events.last()["data"])
        h.call("overlayHide")
        assertEquals(0, views().size)
        assertEquals(false, shown())
    }
}
