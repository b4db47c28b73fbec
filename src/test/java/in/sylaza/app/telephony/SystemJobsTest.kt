/*
 * Tests calls whose answers depend on the activity or the system: the runtime permission dialog,
 * settings screens, the document picker, file viewing, the camera, share and URL intents, device
 * details and location. Host plays the user. grant answers the pending permission dialog, result
 * and ask answer a picker or camera started for a result, and started collects the intents
 * launched for other apps. A reply sent with send stays pending until such an answer is given and
 * the looper runs.
 */
package `in`.sylaza.app.telephony

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.provider.DocumentsContract
import android.provider.Settings
import `in`.sylaza.app.dev.Host
import `in`.sylaza.app.dev.StorageProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs that go through the activity and the system: permissions, files, photo, sharing, device, location. */
@RunWith(RobolectricTestRunner::class)
class SystemJobsTest {
    private val h = Host()

    @Test
    fun runtimePermissionWaitsForTheDialogAndAnswersTheNewState() {
        var reply: Host.Reply? = null
        // Sent without waiting. One looper pass must leave it unanswered while the dialog is open.
        h.send("request", mapOf("name" to "readCallLog")) { reply = it }
        h.pumpUntil(0) { true }
        assertNull(reply)
        h.events.clear()
        // grant answers the open dialog with the current check results, which resolves the reply
        // and emits a single permissionChanged event.
        h.grant("READ_CALL_LOG", "READ_PHONE_STATE")
        assertEquals(true, (reply!!.value as Map<*, *>)["readCallLog"])
        assertEquals(listOf("permissionChanged"), h.events.map { it["type"] })
    }

    @Test
    fun settingsPermissionsOpenTheirScreenAndAnswerTheCurrentState() {
        for (name in listOf("overlay", "fullScreenIntent", "exactAlarm", "unknown")) {
            // These names answer at once with the current state map, and overlay stays false
            // because canDrawOverlays was never set.
            assertEquals(false, (h.call("request", mapOf("name" to name)).value as Map<*, *>)["overlay"])
        }
        h.call("openSettings", mapOf("name" to "notifications"))
        // Together the five calls above start these four settings screens, in this order.
        assertEquals(listOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Settings.ACTION_APPLICATION_DETAILS_SETTINGS), h.started.map { it.action })
        h.events.clear()
        // Coming back to the foreground makes the app emit permissionChanged.
        h.controller.pause().resume()
        h.pumpUntil(0) { true }
        assertEquals(listOf("permissionChanged"), h.events.map { it["type"] })
    }

    @Test
    fun pickedFileIsCopiedToTheCacheAndCancelOrANewPickAnswersNull() {
        // The colon in the name lets the test check how the cached copy's name is made: its path
        // ends in _a_b.pdf.
        val doc = File(h.app.filesDir, "a:b.pdf").apply { writeText("%PDF") }
        var first: Host.Reply? = null
        // Left pending on purpose. Once the second pick below is made, this first call is answered
        // with null.
        h.send("pickFile", null) { first = it }
        val picked = h.ask("pickFile", true, DocumentsContract.buildDocumentUri(StorageProvider.AUTHORITY, doc.path)) as Map<*, *>
        assertNull(first!!.value)
        // The size 4 is the byte length of "%PDF".
        assertEquals(listOf("a:b.pdf", "application/pdf", 4L), listOf(picked["name"], picked["mime"], picked["size"]))
        assertTrue((picked["path"] as String).endsWith("_a_b.pdf"))
        assertEquals("%PDF", File(picked["path"] as String).readText())
        // A cancelled picker answers null.
        assertNull(h.ask("pickFile", false))
    }

    @Test
    fun openFileViewsACacheFileThroughTheProvider() {
        // A missing file answers false and starts nothing, since only one started intent is found
        // below.
        assertEquals(false, h.call("openFile", mapOf("path" to "/no/such.pdf")).value)
        val f = File(h.app.cacheDir, "wa_upload/x.pdf").apply { parentFile!!.mkdirs(); writeText("x") }
        assertEquals(true, h.call("openFile", mapOf("path" to f.path, "mime" to "application/pdf")).value)
        // A file under the cache's wa_upload folder is handed to the viewer as a content URI of
        // the app's file provider.
        assertEquals("content://in.sylaza.app.fileprovider/wa_upload/x.pdf", h.started.single().dataString)
    }

    @Test
    fun capturePhotoNeedsTheCameraAndKeepsOnlyATakenPhoto() {
        // Without the CAMERA permission the call answers null.
        assertNull(h.call("capturePhoto").value)
        h.grant("CAMERA")
        // Host.result writes 64 bytes to the camera's output URI, so this length shows the
        // answered path is that file.
        assertEquals(64L, File(h.ask("capturePhoto", true) as String).length())
        assertNull(h.ask("capturePhoto", false))
        // The cancelled capture leaves no file behind, so the folder holds only the photo taken
        // before.
        assertEquals(1, File(h.app.cacheDir, "field_photos").list()!!.size)
    }

    @Test
    fun sharingAndLinksStartTheirApps() {
        h.call("shareText", mapOf("text" to "hi", "package" to "com.whatsapp"))
        h.call("shareText", mapOf("text" to "hi"))
        h.call("openUrl", mapOf("url" to "https://example.org"))
        // With a package, ACTION_SEND goes straight to that app. Without one, it is wrapped in a
        // chooser with no package.
        assertEquals(listOf(Intent.ACTION_SEND to "com.whatsapp", Intent.ACTION_CHOOSER to null, Intent.ACTION_VIEW to null),
            h.started.map { it.action to it.`package` })
        assertEquals("https://example.org", h.started[2].dataString)
        assertEquals("not_implemented", h.call("shareToWhatsApp").error)
    }

    @Test
    fun deviceAndAppInfoDescribeThePhone() {
        val device = h.call("getDeviceDetails").value as Map<*, *>
        // 35 is the SDK level this test runs under in Robolectric.
        assertEquals(listOf(Build.MODEL, 35), listOf(device["model"], device["sdk"]))
        assertEquals("in.sylaza.app", (h.call("getAppInfo").value as Map<*, *>)["package"])
    }

    @Test
    fun locationNeedsThePermissionAndAnEnabledProvider() {
        assertNull(h.call("getLocation").value)
        h.grant("ACCESS_FINE_LOCATION")
        val lm = shadowOf(h.app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // Even with the permission, no enabled provider means a null answer.
        assertNull(h.call("getLocation").value)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        var reply: Host.Reply? = null
        h.send("getLocation", null) { reply = it }
        // The reply arrives only after this location is delivered. Its float accuracy of 8f comes
        // back as 8.0.
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 12.97; longitude = 77.59; accuracy = 8f })
        h.pumpUntil(5000) { reply != null }
        assertEquals(mapOf("lat" to 12.97, "lng" to 77.59, "accuracyM" to 8.0), reply!!.value)
    }
}
