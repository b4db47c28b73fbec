package `in`.sylaza.app.telephony

import android.content.Context
import android.telephony.PhoneNumberUtils
import org.json.JSONObject

/** Puts new call-log rows into "call_upload_queue" for CallUploader. */
object CallSync {
    const val QUEUE = "call_upload_queue"
    val CONTEXT_IDS = listOf("leadId", "actionId", "taskId", "campaignId", "commandId")

    fun queuedCount(ctx: Context) = Prefs.objects(ctx, QUEUE).size

    /**
     * Queues the rows since then that are not queued or sent yet, leaving out blocked numbers and
     * BLOCKED SIMs; the prepared call's ids go with its row. Answers how many it queued.
     */
    fun syncSince(ctx: Context, since: Long): Int {
        val p = Prefs.p(ctx)
        val blocked = Prefs.strings(ctx, "block_personal") + Prefs.strings(ctx, "block_enterprise")
        val ctxNumber = p.getString("ctx_number", null) ?: ""
        val ctxTs = p.getLong("ctx_ts", Long.MAX_VALUE)
        val rows = CallLogReader.read(ctx, since, null)
        var added = 0
        synchronized(this) {
            val queue = Prefs.objects(ctx, QUEUE)
            val sent = CallUploader.callMap(ctx)
            for (row in rows) {
                val ts = row["ts"] as Long
                val number = row["number"] as String
                if (queue.any { it.optLong("ts") == ts } || CallUploader.serverCallId(ctx, ts, sent) != null) continue
                if (blocked.any { PhoneNumberUtils.compare(ctx, it, number) }) continue
                if (Prefs.simMode(ctx, row["simId"] as String? ?: "") == "BLOCKED") continue
                val call = JSONObject(row)
                if (ctxNumber.isNotEmpty() && ts >= ctxTs && PhoneNumberUtils.compare(ctx, ctxNumber, number)) {
                    CONTEXT_IDS.forEach { k -> p.getString("ctx_$k", null)?.let { call.put(k, it) } }
                }
                queue.add(call)
                added++
            }
            Prefs.putObjects(ctx, QUEUE, queue)
        }
        if (added > 0) CallUploader.schedule(ctx)
        return added
    }
}
