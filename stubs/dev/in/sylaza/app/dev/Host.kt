// Stand-in for what runs around the app on a phone: the Dart side (method calls, the event
// stream), the system (permission dialogs, pickers, the camera, started activities) and the call log.
package `in`.sylaza.app.dev

import android.app.Activity
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.provider.MediaStore
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import androidx.core.content.FileProvider
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import `in`.sylaza.app.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

class Host(private val onEvent: (Map<*, *>) -> Unit = {}) {
    /** One answer to a method call: value on success, else the error code and message. */
    class Reply(val value: Any?, val error: String? = null, val message: String? = null)

    val app = RuntimeEnvironment.getApplication()!!

    init {
        // The phone is online: WorkManager waits for a validated network.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // The phone has two SIMs, each with its calling account.
        val telecom = app.getSystemService(TelecomManager::class.java)!!
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(listOf("Jio", "Airtel").mapIndexed { slot, carrier ->
            val handle = PhoneAccountHandle(ComponentName("com.android.phone", "TelephonyConnectionService"), "${slot + 1}")
            telecom.registerPhoneAccount(PhoneAccount.builder(handle, carrier).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build())
            shadowOf(telecom).enablePhoneAccount(handle, true)
            SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot).setCarrierName(carrier).buildSubscriptionInfo()
        })
        // Each Host is a new start of the app: the libraries' singletons forget the one before.
        listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
            AppInitializer::class.java to "sInstance", FileProvider::class.java to "sCache").forEach { (c, f) ->
            val field = c.getDeclaredField(f).apply { isAccessible = true }
            (field.get(null) as? MutableMap<*, *>)?.clear() ?: field.set(null, null)
        }
        // Android creates the manifest's providers before the app runs; Robolectric waits for a first use.
        app.contentResolver.acquireContentProviderClient("in.sylaza.app.androidx-startup")!!.close()
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val events = ArrayList<Map<*, *>>()
    /** The activities the app started for others (settings, viewers, pickers), in order. */
    val started = ArrayList<Intent>()
    var onStarted: (Intent) -> Unit = {}
    private val dart = activity.flutterEngine!!.dartExecutor
    private val answered = HashSet<Int>()

    init {
        CallLogProvider.register()
        StorageProvider.register()
        listen()
    }

    private fun ignore() = reply { }

    fun listen() = dart.listen("sylaza/call_events", { e -> events.add(e as Map<*, *>); onEvent(e) }, ignore())

    fun cancel() = dart.listen("sylaza/call_events", null, ignore())

    private fun reply(done: (Reply) -> Unit) = object : MethodChannel.Result {
        override fun success(result: Any?) = done(Reply(result))
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            done(Reply(null, errorCode, errorMessage))
        override fun notImplemented() = done(Reply(null, "notImplemented", null))
    }

    /** Sends a call on sylaza/telephony; the reply comes to done() as the main looper runs. */
    fun send(method: String, args: Map<String, Any?>?, done: (Reply) -> Unit) =
        dart.invokeMethod("sylaza/telephony", method, args, reply(done))

    /** Sends a call and runs the main looper until it is answered. */
    fun call(method: String, args: Map<String, Any?>? = null): Reply {
        var answer: Reply? = null
        send(method, args) { answer = it }
        pumpUntil(20_000) { answer != null }
        return answer ?: Reply(null, "timeout", "no reply to $method")
    }

    /** Whether a permission dialog, picker or camera that the app opened waits for the user. */
    fun waitsForUser() = (shadowOf(activity).peekNextStartedActivityForResult()?.requestCode ?: -1) >= 0 ||
        shadowOf(activity).lastRequestedPermission?.requestCode?.let { it !in answered } == true

    private var clock = System.currentTimeMillis()

    /** Runs the main looper (replies, events, timers and work) until done() or timeoutMs. */
    fun pumpUntil(timeoutMs: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The phone's clock keeps up with real time, so delayed tasks (work backoff, timeouts) come due.
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
            clock = now
            // The system hands MainActivity what is started for it (taps on notifications or the overlay).
            while (true) {
                val i = shadowOf(app).nextStartedActivity ?: break
                if (i.component?.className == MainActivity::class.java.name) controller.newIntent(i)
                else started.add(i).also { onStarted(i) }
            }
            if (done() || System.currentTimeMillis() > end) return
            Thread.sleep(10)
        }
    }

    /** Grants permissions ("android.permission." may be left off) and answers a pending dialog. */
    fun grant(vararg names: String) {
        for (n in names) {
            if (n.endsWith("SYSTEM_ALERT_WINDOW")) ShadowSettings.setCanDrawOverlays(true)
            else shadowOf(app).grantPermissions(if ('.' in n) n else "android.permission.$n")
        }
        val asked = shadowOf(activity).lastRequestedPermission ?: return
        if (!answered.add(asked.requestCode)) return
        val results = asked.requestedPermissions.map { app.checkSelfPermission(it) }.toIntArray()
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
        pumpUntil(0) { true }
    }

    /** Answers the picker or camera that the app opened last; the camera gets a small photo. */
    fun result(ok: Boolean, uri: Uri? = null): Boolean {
        // The newest comes first; plain starts (request code -1) wait for nothing.
        var asked = shadowOf(activity).nextStartedActivityForResult
        while (asked != null && asked.requestCode < 0) asked = shadowOf(activity).nextStartedActivityForResult
        if (asked == null) return false
        val output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
        if (ok && output != null) app.contentResolver.openOutputStream(output)!!.use { it.write(ByteArray(64) { 7 }) }
        shadowOf(activity).receiveResult(asked.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            uri?.let { Intent().setData(it) })
        return true
    }

    /** Sends a call that opens a picker or the camera, answers it, and returns the reply's value. */
    fun ask(method: String, ok: Boolean, uri: Uri? = null): Any? {
        var answer: Reply? = null
        send(method, null) { answer = it }
        result(ok, uri)
        pumpUntil(5000) { answer != null }
        return answer!!.value
    }

    /** Adds a call-log row through the call log stand-in. */
    fun addCall(number: String, type: Int, seconds: Long, sim: String?, at: Long = System.currentTimeMillis()) {
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, number)
            put(CallLog.Calls.TYPE, type)
            put(CallLog.Calls.DURATION, seconds)
            put(CallLog.Calls.DATE, at)
            put(CallLog.Calls.PHONE_ACCOUNT_ID, sim)
        })
    }

    companion object {
        /** JSON objects and arrays as Dart's codec would hand them over: maps and lists. */
        fun plain(v: Any?): Any? = when (v) {
            is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
            is JSONArray -> List(v.length()) { plain(v.get(it)) }
            JSONObject.NULL -> null
            else -> v
        }
    }
}
