package `in`.sylaza.app.telephony

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import org.json.JSONObject

/**
 * Events to Dart, always delivered on the main thread, each as {type, data}. While nobody
 * listens they wait in order under "event_outbox" and are delivered when a sink attaches.
 */
object CallEventBus {
    private const val OUTBOX = "event_outbox"
    private var sink: EventChannel.EventSink? = null

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }

    fun attach(ctx: Context, s: EventChannel.EventSink?) = onMain {
        sink = s
        if (s != null) {
            val waiting = Prefs.objects(ctx, OUTBOX)
            Prefs.p(ctx).edit().remove(OUTBOX).apply()
            waiting.forEach { emit(ctx, it.getString("type"), plain(it.getJSONObject("data"))) }
        }
    }

    fun emit(ctx: Context, type: String, data: Map<String, Any?>) = onMain {
        val s = sink
        if (s != null) s.success(mapOf("type" to type, "data" to data))
        else Prefs.putObjects(ctx, OUTBOX,
            Prefs.objects(ctx, OUTBOX) + JSONObject().put("type", type).put("data", JSONObject(data)))
    }

    private fun plain(o: JSONObject): Map<String, Any?> = o.keys().asSequence().associateWith { o.get(it) }
}
