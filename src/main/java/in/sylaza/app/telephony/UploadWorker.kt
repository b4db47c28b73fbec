/*
 * Uploads one call recording, identified by a task id, as a WorkManager job. Task records are JSON
 * objects stored in Prefs under TASKS. doWork reads the task, may wait briefly for the call itself
 * to sync, then requests an upload ticket and streams the file as multipart. Throughout, update
 * writes the state and percentage back to the record and emits progress events. Failures go
 * through fail and retryOrFail, which decide between a retry and a permanent FAILED. finish turns
 * the final state into a WorkManager result, and enqueue schedules the job as unique work per task
 * id.
 */
package `in`.sylaza.app.telephony

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class UploadWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        val taskId = inputData.getString("taskId") ?: return Result.failure()
        val task = Prefs.objects(ctx, TASKS).firstOrNull { it.optString("id") == taskId }
            ?: return Result.failure() // task not found
        // An already uploaded task succeeds without any network call, so a repeated run has no
        // effect.
        if (task.optString("state") == "UPLOADED") return Result.success()
        // A missing session uses up one attempt and retries rather than failing outright.
        if (Prefs.apiBase(ctx).isEmpty() || Prefs.token(ctx).isEmpty()) return retryOrFail(taskId, "no session")

        val callTs = task.optLong("callTs")
        // While the call itself is still queued for sync, give it a few attempts
        // to reach the server first; after that upload without a callId.
        val serverCallId = CallUploader.serverCallId(ctx, callTs)
        // Only runs with runAttemptCount 0, 1 and 2 wait here. From the fourth run on, the upload
        // proceeds without a callId even if the call is still queued.
        if (serverCallId == null && CallUploader.isQueued(ctx, callTs)) {
            if (runAttemptCount < 3) { CallUploader.schedule(ctx); return Result.retry() }
        }
        // bump increments the stored attempts count once per run that gets past the checks above.
        update(taskId, "UPLOADING", 5, bump = true)

        val uri = Uri.parse(task.optString("uri"))
        val size: Long
        val mime: String
        val ticket: JSONObject
        try {
            size = sizeOf(ctx, uri)
            mime = mimeOf(ctx, uri, task.optString("name"))
            val body = JSONObject()
                .put("phone", task.optString("number"))
                .put("recordedAt", iso(callTs))
                .put("sizeBytes", size)
            // The call id is looked up again rather than reusing serverCallId, so the body carries
            // whatever id is known at this point.
            val callId = CallUploader.serverCallId(ctx, callTs)
            if (callId != null) {
                body.put("callId", callId)
            }
            if (task.optLong("durationSec") > 0) {
                body.put("durationSeconds", task.optLong("durationSec").toInt())
            }
            val r = Api.json(ctx, "POST", "/api/calls/recordings/tickets", body.toString())
            if (!r.ok) return fail(taskId, r)
            ticket = r.json()
            update(taskId, "UPLOADING", 20)
        } catch (e: IOException) {
            return retryOrFail(taskId, e.message ?: "network error")
        } catch (e: SecurityException) {
            // Lost permission to the file is permanent, so the task fails without a retry.
            return finish(taskId, "FAILED", 0, "folder access was revoked: pick the folder again")
        }

        // Multipart upload of the file content, read through the content resolver.
        val uploadUrl = ticket.optString("uploadUrl").ifEmpty { "/api/calls/recordings/upload" }
        // A null stream from openInputStream is also treated as a permanent failure.
        val input = try {
            ctx.contentResolver.openInputStream(uri)
        } catch (e: IOException) {
            return retryOrFail(taskId, e.message ?: "network error")
        } catch (e: SecurityException) {
            return finish(taskId, "FAILED", 0, "folder access was revoked: pick the folder again")
        } ?: return finish(taskId, "FAILED", 0, "file unreadable")

        return try {
            // use closes the stream on every path. Progress maps bytes sent onto 20 to 80 percent;
            // for size 1000 and 500 bytes sent, 20 + 500 * 60 / 1000 = 50. It is skipped when size
            // is 0, which avoids a division by zero. quiet persists the value without emitting an
            // event per chunk.
            input.use { ins ->
                val resp = Api.multipart(
                    ctx, uploadUrl,
                    fields = mapOf("ticket" to ticket.optString("ticket")),
                    fileField = "file",
                    fileName = task.optString("name").ifEmpty { "recording" },
                    contentType = mime,
                    body = ins,
                    onProgress = { sent ->
                        if (size > 0) update(taskId, "UPLOADING", (20 + sent * 60 / size).toInt(), quiet = true)
                    },
                )
                when {
                    resp.ok -> {
                        val result = resp.json()
                        CallEventBus.emit(
                            ctx,
                            "recordingUploaded",
                            mapOf(
                                "taskId" to taskId,
                                "callTs" to callTs,
                                "callId" to result.optString("callId"),
                                "matchedBy" to result.optString("matchedBy"),
                            ),
                        )
                        finish(taskId, "UPLOADED", 100)
                    }
                    // A 409 status counts as success, marking the task UPLOADED just as a normal
                    // response does.
                    resp.code == 409 -> finish(taskId, "UPLOADED", 100) // already uploaded server-side
                    else -> fail(taskId, resp)
                }
            }
        } catch (e: IOException) {
            retryOrFail(taskId, e.message ?: "network error")
        } catch (e: SecurityException) {
            finish(taskId, "FAILED", 0, "folder access was revoked: pick the folder again")
        }
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private fun fail(id: String, r: Api.Resp): Result {
        // The server's message is preferred; an empty or absent one becomes text such as "HTTP
        // 500".
        val msg = r.json().optString("message").ifEmpty { "HTTP ${r.code}" }
        // These statuses are treated as permanent — retrying cannot help.
        return if (r.code in PERMANENT) finish(id, "FAILED", 0, msg)
        else retryOrFail(id, msg)
    }

    /**
     * runAttemptCount starts at 0, so with MAX_ATTEMPTS 5 the fifth run fails permanently. Earlier
     * runs reset the task to PENDING at 0 percent, keeping the error text.
     */
    private fun retryOrFail(id: String, msg: String): Result =
        if (runAttemptCount + 1 >= MAX_ATTEMPTS) finish(id, "FAILED", 0, msg)
        else { update(id, "PENDING", 0, err = msg); Result.retry() }

    /**
     * Returns 0 when the size is unknown or the query throws; a size of 0 disables progress
     * reporting during the upload.
     */
    private fun sizeOf(c: Context, uri: Uri): Long {
        return try {
            c.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L
        } catch (e: Exception) { 0L }
    }

    /**
     * The resolver's type is used only if it is audio. Otherwise the extension decides, ignoring
     * case, so "x.AMR" gives audio/amr, and a name without an extension gives audio/mp4.
     */
    private fun mimeOf(c: Context, uri: Uri, name: String): String {
        c.contentResolver.getType(uri)?.let { if (it.startsWith("audio/")) return it }
        return when (name.substringAfterLast('.', "").lowercase()) {
            "m4a", "mp4" -> "audio/mp4"
            "aac" -> "audio/aac"
            "3gp" -> "audio/3gpp"
            "amr" -> "audio/amr"
            "ogg", "opus" -> "audio/ogg"
            "wav" -> "audio/wav"
            "mp3" -> "audio/mpeg"
            else -> "audio/mp4"
        }
    }

    /**
     * Any state other than UPLOADED yields failure, so WorkManager does not retry.
     */
    private fun finish(id: String, state: String, pct: Int, err: String? = null): Result {
        update(id, state, pct, err)
        return if (state == "UPLOADED") Result.success() else Result.failure()
    }

    private fun update(id: String, state: String, pct: Int, err: String? = null,
                       bump: Boolean = false, quiet: Boolean = false) {
        val ctx = applicationContext
        // The class-wide lock serializes the read-modify-write of the shared list across
        // concurrent workers in this process; without it, one update could overwrite another. An
        // unknown id leaves the list unchanged, but it is still written back.
        synchronized(UploadWorker::class.java) {
            val tasks = Prefs.objects(ctx, TASKS)
            tasks.firstOrNull { it.optString("id") == id }?.let {
                it.put("state", state).put("pct", pct).put("error", err ?: "")
                if (bump) it.put("attempts", it.optInt("attempts") + 1)
            }
            Prefs.putObjects(ctx, TASKS, tasks)
        }
        // Quiet updates still persist the state and percentage; only the event is suppressed.
        if (!quiet) {
            CallEventBus.emit(ctx, "uploadProgress",
                mapOf("id" to id, "state" to state, "pct" to pct))
        }
    }

    companion object {
        const val TASKS = "upload_tasks"
        const val TAG = "CALL_RECORDING_UPLOAD"
        const val MAX_ATTEMPTS = 5
        /**
         * HTTP statuses in this list fail the task at once in fail; every other error status is
         * retried until MAX_ATTEMPTS.
         */
        val PERMANENT = listOf(400, 403, 404, 413, 415)

        /**
         * Formats with the device's default time zone, so the output carries a local offset such
         * as "+02:00" rather than "Z".
         */
        fun iso(ms: Long): String {
            val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
            f.timeZone = TimeZone.getDefault()
            return f.format(ms)
        }

        /**
         * wifiOnly requires an unmetered network; otherwise any connection will do. Retries back
         * off exponentially from 30 seconds.
         */
        fun enqueue(c: Context, taskId: String, wifiOnly: Boolean = false) {
            val req = OneTimeWorkRequest.Builder(UploadWorker::class.java)
                .setInputData(Data.Builder().putString("taskId", taskId).build())
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag(TAG)
                .build()
            // KEEP ignores this request while work with the same name is still pending or running,
            // so each task has at most one such job.
            WorkManager.getInstance(c).enqueueUniqueWork("upload-$taskId", ExistingWorkPolicy.KEEP, req)
        }
    }
}
