package `in`.sylaza.app.telephony

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException
import org.json.JSONObject

/** Posts the queued calls to the server and keeps each server call id under "call_map" by call time. */
class CallUploader(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        if (Prefs.apiBase(ctx).isEmpty() || Prefs.token(ctx).isEmpty()) return Result.retry()
        val deviceId = Prefs.p(ctx).getString("deviceId", null) ?: ""
        // One run at a time: a run that replaced this one reads the queue once this one is done.
        synchronized(CallUploader::class.java) {
            for (call in Prefs.objects(ctx, CallSync.QUEUE)) {
                val ts = call.optLong("ts")
                val body = JSONObject()
                    .put("phone", call.optString("number"))
                    .put("type", call.optString("type"))
                    .put("startedAt", UploadWorker.iso(ts))
                    .put("durationSeconds", call.optLong("durationSec"))
                    .put("simId", call.opt("simId"))
                    .put("deviceId", deviceId)
                CallSync.CONTEXT_IDS.forEach { k -> call.opt(k)?.let { body.put(k, it) } }
                val r = try {
                    Api.json(ctx, "POST", "/api/calls", body.toString())
                } catch (_: IOException) {
                    return Result.retry()
                }
                // A status that retrying cannot help drops the call, as in UploadWorker.
                if (!r.ok && r.code !in UploadWorker.PERMANENT) return Result.retry()
                synchronized(CallSync) {
                    if (r.ok) {
                        val map = callMap(ctx)
                        Prefs.p(ctx).edit().putString(MAP, map.put(ts.toString(), r.json().optString("id")).toString()).apply()
                    }
                    Prefs.putObjects(ctx, CallSync.QUEUE,
                        Prefs.objects(ctx, CallSync.QUEUE).filter { it.optLong("ts") != ts })
                }
            }
        }
        return Result.success()
    }

    companion object {
        const val MAP = "call_map"

        fun schedule(c: Context) {
            val req = OneTimeWorkRequest.Builder(CallUploader::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, java.util.concurrent.TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(c).enqueueUniqueWork("call-upload", ExistingWorkPolicy.REPLACE, req)
        }

        /** The server call ids by call time; a caller checking many calls reads it once and hands it to serverCallId. */
        fun callMap(c: Context) = JSONObject(Prefs.p(c).getString(MAP, null) ?: "{}")

        fun serverCallId(c: Context, callTs: Long, map: JSONObject = callMap(c)): String? =
            map.optString(callTs.toString()).ifEmpty { null }

        fun isQueued(c: Context, callTs: Long) = Prefs.objects(c, CallSync.QUEUE).any { it.optLong("ts") == callTs }
    }
}
