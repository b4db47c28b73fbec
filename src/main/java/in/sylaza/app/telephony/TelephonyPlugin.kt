/*
 * Bridges a Flutter app to Android: a method channel dispatches named calls in onMethodCall, and
 * an event channel hands its sink to CallEventBus so native code can push events such as
 * permission changes, deep-link routes and overlay actions. Calls that wait on the user park their
 * Result and answer it later. Permission dialogs park it in pendingPerm. The folder, file and
 * photo pickers park it in single fields. The host activity then forwards permission results to
 * onPermissionResult and activity results to onActivityResult. Slow work runs on one background
 * executor and posts its reply back to the main looper. dispose detaches both channels, the bus
 * sink and the executor.
 */
package `in`.sylaza.app.telephony

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

/**
 * Android bridge for the Flutter dialer feature: permissions, SIM calls, call
 * context, reminders, the status overlay, recording paths, upload tasks, file
 * pick, photo capture, location and external app launch.
 *
 * Methods not implemented yet return "not_implemented" rather than crashing.
 */
class TelephonyPlugin(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * Application context for system services, prefs and the event bus. Anything that must show UI
     * and report back, such as permission dialogs and pickers, goes through activity instead.
     */
    private val ctx: Context = activity.applicationContext
    /**
     * Channel names must match the ones the Dart side opens, or calls and events never meet.
     */
    private val methods = MethodChannel(messenger, "sylaza/telephony")
    private val events = EventChannel(messenger, "sylaza/call_events")
    /**
     * A single thread runs background jobs one at a time in submission order, so a sync and a
     * call-log read queued together never overlap.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Flutter requires MethodChannel.Result replies on the platform main thread, so background
     * jobs post their answer through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Maps each permission request code to the Result still waiting for it. onPermissionResult
     * removes and answers the entry.
     */
    private val pendingPerm = HashMap<Int, MethodChannel.Result>()
    /**
     * Postfix-incremented per dialog, so two requests in flight get distinct codes: 4100, then
     * 4101, and so on.
     */
    private var nextCode = 4100

    /**
     * Handlers are registered in the constructor, so calls are served as soon as the plugin
     * exists.
     */
    init {
        methods.setMethodCallHandler(this)
        events.setStreamHandler(this)
    }

    /**
     * Undoes the init registrations and drops the event sink. After shutdown the executor accepts
     * no new jobs, though queued ones still finish.
     */
    fun dispose() {
        methods.setMethodCallHandler(null)
        events.setStreamHandler(null)
        CallEventBus.attach(ctx, null)
        io.shutdown()
    }

    // ---- EventChannel --------------------------------------------------------

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
        // The bus gets the live sink here. onCancel and dispose pass null to stop delivery.
        CallEventBus.attach(ctx, sink)
    }

    override fun onCancel(arguments: Any?) = CallEventBus.attach(ctx, null)

    // ---- permission model ----------------------------------------------------

    private fun granted(p: String) =
        ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

    /**
     * Builds a snapshot keyed by the same names request() accepts. For example, on API 32
     * "notifications" and "fullScreenIntent" are reported true because those gates do not exist
     * below 33 and 34.
     */
    private fun permissionState(): Map<String, Boolean> {
        val s = Build.VERSION.SDK_INT
        // Android 14+ gates full-screen intents; Android 12+ gates exact alarms.
        val fsi = if (s >= 34) {
            // A missing system service is treated as not allowed rather than as an error.
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm != null && nm.canUseFullScreenIntent()
        } else true
        val exactAlarm = if (s >= 31) {
            val am = ctx.getSystemService(AlarmManager::class.java)
            am != null && am.canScheduleExactAlarms()
        } else true
        // "readCallLog" needs both call-log and phone-state permissions. "location" is satisfied
        // by either fine or coarse.
        return mapOf(
            "readCallLog" to (granted(Manifest.permission.READ_CALL_LOG) &&
                granted(Manifest.permission.READ_PHONE_STATE)),
            "readContacts" to granted(Manifest.permission.READ_CONTACTS),
            "callPhone" to granted(Manifest.permission.CALL_PHONE),
            "overlay" to Settings.canDrawOverlays(ctx),
            "notifications" to (s < 33 || granted(Manifest.permission.POST_NOTIFICATIONS)),
            "microphone" to granted(Manifest.permission.RECORD_AUDIO),
            "location" to (granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
                granted(Manifest.permission.ACCESS_COARSE_LOCATION)),
            "camera" to granted(Manifest.permission.CAMERA),
            "fullScreenIntent" to fsi,
            "exactAlarm" to exactAlarm,
        )
    }

    /**
     * Names the runtime permissions behind a feature name. Null means no dialog applies:
     * special-access names, unknown names, and notifications below API 33.
     */
    private fun runtimePerms(name: String): Array<String>? = when (name) {
        "readCallLog" -> arrayOf(
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE,
        )
        "readContacts" -> arrayOf(Manifest.permission.READ_CONTACTS)
        "callPhone" -> arrayOf(Manifest.permission.CALL_PHONE)
        "microphone" -> arrayOf(Manifest.permission.RECORD_AUDIO)
        "notifications" -> if (Build.VERSION.SDK_INT >= 33)
            arrayOf(Manifest.permission.POST_NOTIFICATIONS) else null
        "location" -> arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        "camera" -> arrayOf(Manifest.permission.CAMERA)
        else -> null
    }

    /**
     * Special-access names only open a settings screen and reply at once. That reply cannot yet
     * reflect the user's choice; the later onResume event carries the updated state. Other names
     * show a dialog only when something is missing. For example, "camera" with CAMERA already
     * granted replies immediately.
     */
    private fun request(name: String, result: MethodChannel.Result) {
        when (name) {
            "overlay" -> {
                openOverlaySettings()
                result.success(permissionState()); return
            }
            "fullScreenIntent" -> {
                // Opens the per-app "Full-screen notifications" toggle (Android 14+).
                if (Build.VERSION.SDK_INT >= 34) startSafe(
                    Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:${ctx.packageName}")))
                result.success(permissionState()); return
            }
            "exactAlarm" -> {
                if (Build.VERSION.SDK_INT >= 31) startSafe(
                    Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:${ctx.packageName}")))
                result.success(permissionState()); return
            }
        }
        val perms = runtimePerms(name)
        // If any permission in the group is missing, the whole group is requested. An empty or
        // unknown name skips straight to the state reply.
        if (perms != null && perms.any { !granted(it) }) {
            // Code to match in onPermissionResult; the Result stays parked until that call removes
            // it.
            val code = nextCode++
            pendingPerm[code] = result
            ActivityCompat.requestPermissions(activity, perms, code)
            return
        }
        result.success(permissionState())
    }

    /**
     * The host must forward the same request code it got back. An unknown code answers nothing,
     * but the event is still emitted so listeners refresh.
     */
    fun onPermissionResult(code: Int) {
        pendingPerm.remove(code)?.success(permissionState())
        CallEventBus.emit(ctx, "permissionChanged", permissionState())
    }

    /**
     * Covers special-access toggles changed in system settings, which produce no permission
     * callback.
     */
    fun onResume() {
        // Permissions may have been granted in system settings since last look.
        CallEventBus.emit(ctx, "permissionChanged", permissionState())
    }

    private fun openOverlaySettings() = startSafe(
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")))

    private fun openAppSettings() = startSafe(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}")))

    /**
     * Errors such as a device lacking the settings screen are swallowed. Callers still reply with
     * the current state.
     */
    private fun startSafe(i: Intent) {
        try { activity.startActivity(i) } catch (_: Exception) {}
    }

    // ---- incoming intents ----------------------------------------------------

    fun handleIntent(i: Intent?) {
        // Hand a deep-link route to Dart to push onto the navigator.
        i?.getStringExtra("sylaza_route")?.let { route ->
            CallEventBus.emit(ctx, "openRoute", mapOf("route" to route))
            // Removing the extra stops the same intent from re-emitting the route if it is handled
            // again.
            i.removeExtra("sylaza_route")
        }
        // The route and the overlay action are independent. An intent may carry either, both or
        // neither.
        val action = i?.getStringExtra("sylaza_action") ?: return
        // A missing number is sent as an empty string, so Dart always receives both keys.
        val number = i.getStringExtra("sylaza_number") ?: ""
        CallEventBus.emit(ctx, "overlayAction", mapOf("action" to action, "number" to number))
        // The action extra is removed after emitting, so a repeated handleIntent on the same
        // intent stops at the early return above.
        i.removeExtra("sylaza_action") // consume once
    }

    // ---- MethodCall dispatch -------------------------------------------------

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Only exceptions thrown on this thread are mapped here, to permission_denied or
        // native_error. Code inside io.execute runs later and outside this try.
        try {
            when (call.method) {
                "getPermissionState" -> result.success(permissionState())
                "request" -> request(call.argument("name") ?: "", result)
                "openSettings" -> {
                    // Any name other than "overlay", including none, opens the app details page.
                    if (call.argument<String>("name") == "overlay") openOverlaySettings()
                    else openAppSettings(); result.success(true)
                }
                "setSession" -> {
                    // The access token goes to SecureToken; plain prefs only get
                    // the API base and workspace id.
                    Prefs.p(ctx).edit()
                        .putString("apiBase", call.argument("apiBase") ?: "")
                        .putString("workspaceId", call.argument("workspaceId") ?: "")
                        .apply()
                    // A missing token is saved as an empty string.
                    SecureToken.save(ctx, call.argument("accessToken") ?: "")
                    // The uploader is scheduled only when something is queued, now that session
                    // values are present.
                    if (CallSync.queuedCount(ctx) > 0) CallUploader.schedule(ctx)
                    result.success(true)
                }
                "heartbeat" -> {
                    // "ts" is the device clock in milliseconds, and "queued" is the current queue
                    // size.
                    result.success(mapOf(
                        "ok" to true,
                        "ts" to System.currentTimeMillis(),
                        "queued" to CallSync.queuedCount(ctx),
                    ))
                }
                "setDebugMode" -> {
                    // A missing "enabled" argument stores false.
                    Prefs.p(ctx).edit()
                        .putBoolean("debug", call.argument<Boolean>("enabled") == true).apply()
                    result.success(true)
                }
                "getDebugMode" ->
                    result.success(Prefs.p(ctx).getBoolean("debug", false))
                "clearSession" -> {
                    // Clears the token, reminders, workspace and device ids and every queue or
                    // outbox key. apiBase, the debug flag, block lists and ctx_ call context keys
                    // stay.
                    SecureToken.clear(ctx)
                    Reminders.cancelAll(ctx)
                    Prefs.p(ctx).edit()
                        .remove("workspaceId").remove("deviceId")
                        // Drop the queued uploads and outboxes as well.
                        .remove("upload_tasks").remove("call_map")
                        .remove("call_upload_queue").remove("event_outbox")
                        .apply()
                    result.success(true)
                }
                "clearReminders" -> { Reminders.cancelAll(ctx); result.success(true) }
                "setBlocklist" -> {
                    // Each list is replaced whole. A missing argument stores an empty list, which
                    // clears it.
                    Prefs.putStrings(ctx, "block_personal",
                        call.argument<List<String>>("personal") ?: emptyList())
                    Prefs.putStrings(ctx, "block_enterprise",
                        call.argument<List<String>>("enterprise") ?: emptyList())
                    result.success(true)
                }

                "prepareCall" -> {
                    // Bind the lead/action ids right before the call so the
                    // resulting call log row can be attributed to them.
                    Prefs.p(ctx).edit()
                        .putString("ctx_leadId", call.argument("leadId"))
                        .putString("ctx_actionId", call.argument("actionId"))
                        .putString("ctx_number", call.argument<String?>("number") ?: "")
                        .putString("ctx_taskId", call.argument("taskId"))
                        .putString("ctx_campaignId", call.argument("campaignId"))
                        .putString("ctx_commandId", call.argument("commandId"))
                        .putLong("ctx_ts", System.currentTimeMillis())
                        .apply()
                    // Absent ids reach putString as null, which SharedPreferences treats as
                    // remove. A previous call's ids therefore do not linger; only ctx_number falls
                    // back to an empty string.
                    result.success(true)
                }
                "clearCallContext" -> {
                    // Removes exactly the seven keys prepareCall writes.
                    Prefs.p(ctx).edit()
                        .remove("ctx_leadId").remove("ctx_actionId").remove("ctx_number")
                        .remove("ctx_taskId").remove("ctx_campaignId").remove("ctx_commandId")
                        .remove("ctx_ts")
                        .apply()
                    result.success(true)
                }
                "drainCalls" -> {
                    // Flush nudge; also reports the queue size.
                    CallUploader.schedule(ctx)
                    // The count is read right after scheduling, so the reply does not wait for any
                    // upload.
                    result.success(CallSync.queuedCount(ctx))
                }
                "setDevice" -> {
                    Prefs.p(ctx).edit()
                        .putString("deviceId", call.argument("deviceId") ?: "").apply()
                    // Flush anything the outbox still holds.
                    if (CallSync.queuedCount(ctx) > 0) CallUploader.schedule(ctx)
                    // Saving the device id is followed by the same queued-only flush that
                    // setSession does.
                    result.success(true)
                }

                "setSimMode" -> {
                    // A missing mode defaults to "BLOCKED" and a missing simId to an empty string.
                    Prefs.setSimMode(ctx, call.argument("simId") ?: "",
                        call.argument("mode") ?: "BLOCKED")
                    result.success(true)
                }
                "getSimCards" -> result.success(SimManager.list(ctx))
                "placeCall" -> {
                    val number = call.argument<String>("number") ?: ""
                    // The number is checked before the permission, so an empty number reports
                    // bad_args even without CALL_PHONE.
                    if (number.isEmpty()) {
                        result.error("bad_args", "number required", null); return
                    }
                    // Both checks run before prefs are touched, so a rejected call leaves the
                    // stored call context unchanged.
                    if (!granted(Manifest.permission.CALL_PHONE)) {
                        result.error("permission_denied", "CALL_PHONE", null); return
                    }
                    // Record the dialled number as the current call context.
                    Prefs.p(ctx).edit().putString("ctx_number", number)
                        .putLong("ctx_ts", System.currentTimeMillis()).apply()
                    // Only the number and timestamp are overwritten, so ids bound by prepareCall
                    // stay attached. simSlot is passed through and may be null.
                    result.success(SimManager.place(ctx, number, call.argument("simSlot")))
                }
                "pickRecordingFolder" -> {
                    pendingPick?.success(null) // an earlier pick still waiting is answered with null
                    // Answered from onActivityResult under REQ_PICK_FOLDER.
                    pendingPick = result
                    val i = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    // The result is handled in onActivityResult, which persists the grant and
                    // saves the folder URI.
                    activity.startActivityForResult(i, REQ_PICK_FOLDER)
                }
                "getRecordingPaths" -> result.success(RecordingMatcher.paths(ctx))
                "saveRecordingPaths" -> {
                    // Replaces the saved list. A missing argument saves an empty list.
                    RecordingMatcher.savePaths(
                        ctx, call.argument<List<String>>("paths") ?: emptyList())
                    result.success(true)
                }

                "pickFile" -> pickFile(result)
                "openFile" -> {
                    // Open with an external viewer via a FileProvider content URI.
                    val path = call.argument<String>("path") ?: ""
                    // A missing file replies false rather than an error.
                    val f = java.io.File(path)
                    if (!f.exists()) {
                        result.success(false)
                        return
                    }
                    // The authority must match the FileProvider declared for this package. A path
                    // outside its configured roots makes getUriForFile throw, which is reported as
                    // native_error.
                    val uri = androidx.core.content.FileProvider.getUriForFile(
                        ctx, ctx.packageName + ".fileprovider", f)
                    val view = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, call.argument<String>("mime") ?: "*/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    result.success(launchExternal(view, null))
                }
                "shareText" -> {
                    val send = Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, call.argument<String>("text") ?: "")
                    val pkg = call.argument<String>("package")
                    // With a package the intent goes straight to that app; without one the user
                    // picks from a chooser.
                    val intent = if (pkg != null) send else Intent.createChooser(send, null)
                    // The reply is false when the target app is absent or nothing handles the
                    // intent.
                    result.success(launchExternal(intent, pkg))
                }
                "capturePhoto" -> capturePhoto(result)
                "getDeviceDetails" -> result.success(deviceDetails())
                "getLocation" -> getLocation(result)
                "openUrl" -> {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(call.argument<String>("url") ?: ""))
                    // The reply is false when no app can open the URL or the named package is
                    // missing.
                    result.success(launchExternal(intent, call.argument<String>("package")))
                }
                "shareToWhatsApp", "pickContact", "getContacts" ->
                    result.error("not_implemented", "${call.method} is a later phase", null)

                "setFullScreenReminders" -> {
                    // "!= false" makes a missing argument count as enabled, unlike setDebugMode,
                    // where a missing value stores false.
                    Prefs.p(ctx).edit().putBoolean("fs_reminders", call.argument<Boolean>("enabled") != false).apply()
                    result.success(true)
                }
                "scheduleReminder" -> {
                    // Dart integers may arrive as Integer or Long, so whenMs is read as Number and
                    // widened. A missing value becomes 0.
                    Reminders.schedule(ctx,
                        id = call.argument<String>("id") ?: "",
                        whenMs = (call.argument<Number>("whenMs") ?: 0).toLong(),
                        title = call.argument<String>("title") ?: "",
                        body = call.argument<String>("body") ?: "",
                        leadId = call.argument<String?>("leadId"),
                        phone = call.argument<String?>("phone"))
                    result.success(true)
                }
                "cancelReminder" -> {
                    Reminders.cancel(ctx, call.argument<String>("id") ?: "")
                    result.success(true)
                }

                "overlayShow", "overlayUpdate" -> {
                    // Show and update share one path. The reply is canShow, not whether anything
                    // was drawn.
                    OverlayController.show(ctx,
                        state = call.argument<String>("state") ?: "",
                        number = call.argument<String>("number") ?: "",
                        leadName = call.argument<String?>("leadName"),
                        leadStatus = call.argument<String?>("leadStatus"),
                        sync = call.argument<String?>("sync"))
                    result.success(OverlayController.canShow(ctx))
                }
                "overlayHide" -> { OverlayController.hide(ctx); result.success(true) }

                "syncRecordings" -> {
                    // The default window is the last 24 hours: 24 × 3,600,000 = 86,400,000 ms
                    // before now.
                    val since = call.argument<Number>("sinceTs")?.toLong()
                        ?: (System.currentTimeMillis() - 24 * 3600_000L)
                    // Both syncs run on the background thread. Only the second element of the
                    // recordings pair is returned, as "recordingsQueued".
                    io.execute {
                        val calls = CallSync.syncSince(ctx, since)
                        val recs = RecordingMatcher.syncSince(ctx, since)
                        main.post {
                            result.success(mapOf("calls" to calls, "recordingsQueued" to recs.second))
                        }
                    }
                }
                "manualSync" -> {
                    // A missing windowMs is 0, which makes since equal to now, so the window is
                    // empty.
                    val windowMs = (call.argument<Number>("windowMs") ?: 0).toLong()
                    val since = System.currentTimeMillis() - windowMs
                    io.execute {
                        val calls = CallSync.syncSince(ctx, since)
                        val recs = RecordingMatcher.syncSince(ctx, since)
                        main.post {
                            result.success(mapOf("calls" to calls, "recordingsQueued" to recs.second))
                        }
                    }
                }
                "listUploadTasks" -> {
                    // Null or "ALL" returns every task. Any other value must equal the task's
                    // "state" field exactly.
                    val status = call.argument<String?>("status")
                    // Each JSON object is turned into a map by iterating its keys; values are
                    // passed as JSONObject.get returns them.
                    val filtered = Prefs.objects(ctx, UploadWorker.TASKS)
                        .filter { status == null || status == "ALL" || it.optString("state") == status }
                    // Reversed: most recently stored first.
                    result.success(filtered.map { t ->
                        t.keys().asSequence().associateWith { t.get(it) }
                    }.reversed())
                }
                "retryUploadTasks" -> {
                    // Unknown ids are ignored. An empty list changes nothing but still rewrites
                    // the task list.
                    val ids = call.argument<List<String>>("ids") ?: emptyList()
                    // The matched objects are edited in place in this list, so saving it writes
                    // back every task, changed or not.
                    val tasks = Prefs.objects(ctx, UploadWorker.TASKS)
                    tasks.filter { ids.contains(it.optString("id")) }.forEach {
                        // Resets state and progress so listUploadTasks shows the task as pending
                        // from zero.
                        it.put("state", "PENDING").put("pct", 0)
                        UploadWorker.enqueue(ctx, it.optString("id"))
                    }
                    Prefs.putObjects(ctx, UploadWorker.TASKS, tasks)
                    result.success(true)
                }

                "readCallLog" -> {
                    // 0 when missing. The optional number filter is read inside the background
                    // job.
                    val sinceMillis = (call.argument<Number>("sinceMillis") ?: 0).toLong()
                    // The call log is read on the background thread, and the entries are posted
                    // back to the main thread.
                    io.execute {
                        val entries = CallLogReader.read(
                            ctx, sinceMillis, call.argument<String?>("number"))
                        main.post { result.success(entries) }
                    }
                }

                "getAppInfo" -> {
                    // overlayShown is read from the controller as it stands at the moment of the
                    // call.
                    result.success(mapOf(
                        "sdk" to Build.VERSION.SDK_INT,
                        "overlayShown" to OverlayController.shown,
                        "package" to ctx.packageName,
                    ))
                }
                else -> result.notImplemented()
            }
        } catch (e: SecurityException) {
            // Raised when a system call lacks a permission, as distinct from other failures.
            result.error("permission_denied", e.message, null)
        } catch (e: Exception) {
            result.error("native_error", e.message, null)
        }
    }

    // ---- foreground location -------------------------------------------------

    /**
     * Single one-shot fix via the platform LocationManager. Tries
     * getCurrentLocation() (API 30+) alongside requestLocationUpdates(),
     * bounded by a 20 s timeout after which the newest last-known location
     * is returned. Returns null when no provider is enabled or no fix exists.
     */
    private fun getLocation(result: MethodChannel.Result) {
        // Without either location permission the reply is null rather than an error.
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) &&
            !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            result.success(null)
            return
        }
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        // A provider whose enabled check throws is treated as disabled.
        val enabled = providers.filter {
            try { lm.isProviderEnabled(it) } catch (_: Exception) { false }
        }
        if (enabled.isEmpty()) {
            result.success(null)
            return
        }
        // Up to two providers, each with two mechanisms, plus the timeout can all fire. This flag
        // makes only the first reply count. Every callback runs on the main thread, so a plain var
        // is enough.
        var delivered = false
        val listeners = ArrayList<LocationListener>()

        // Removes the update listeners. getCurrentLocation requests have no cancel signal, but
        // deliver ignores any late answers.
        fun cancelAll() {
            listeners.forEach { try { lm.removeUpdates(it) } catch (_: Exception) {} }
        }

        fun deliver(loc: Location?) {
            if (delivered) return
            delivered = true
            result.success(
                if (loc == null) null
                else mapOf(
                    "lat" to loc.latitude,
                    "lng" to loc.longitude,
                    "accuracyM" to loc.accuracy.toDouble(),
                )
            )
        }

        // If nothing answers within the delay, the newest last-known location across enabled
        // providers, compared by fix time, is returned, or null if none exists.
        val timeout = Runnable {
            cancelAll()
            // Timeout: fall back to the newest last-known location, if any.
            val best = enabled
                .mapNotNull { p -> try { lm.getLastKnownLocation(p) } catch (_: Exception) { null } }
                .maxByOrNull { it.time }
            deliver(best)
        }
        // 20,000 ms after the requests start.
        main.postDelayed(timeout, 20_000L)

        for (provider in enabled) {
            // The first update from any provider cancels the timeout and all listeners, then
            // replies.
            val listener = LocationListener {
                main.removeCallbacks(timeout)
                cancelAll()
                deliver(it)
            }
            // The listener is added before registering, so cancelAll removes it even when another
            // provider answers first.
            listeners.add(listener)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    lm.getCurrentLocation(
                        provider, null, ContextCompat.getMainExecutor(ctx)
                    ) { loc ->
                        if (loc != null) {
                            main.removeCallbacks(timeout)
                            cancelAll()
                            deliver(loc)
                        }
                    }
                }
                // Update listener runs on every API level, in parallel on 30+.
                lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
            } catch (_: Exception) {
                // This provider failed — others may still answer.
            }
        }
    }

    // ---- camera capture ------------------------------------------------------

    /**
     * Photo capture written by the camera app straight to a FileProvider-backed
     * cache file via EXTRA_OUTPUT. Resolves with the absolute local path, or null
     * when cancelled, without CAMERA permission, or when no camera app exists.
     */
    private fun capturePhoto(result: MethodChannel.Result) {
        // Without CAMERA the reply is null instead of launching.
        if (!granted(Manifest.permission.CAMERA)) {
            result.success(null)
            return
        }
        pendingPhoto?.success(null) // a stale in-flight capture is cancelled
        val dir = java.io.File(ctx.cacheDir, "field_photos")
        dir.mkdirs()
        // The millisecond timestamp makes each capture a new file name.
        val file = java.io.File(dir, "visit_${System.currentTimeMillis()}.jpg")
        // The cache subfolder must be covered by the FileProvider paths, or getUriForFile throws.
        val uri = androidx.core.content.FileProvider.getUriForFile(
            ctx, ctx.packageName + ".fileprovider", file)
        val capture = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Set before launching so onActivityResult can find both the callback and the file.
        pendingPhoto = result
        photoFile = file
        try {
            activity.startActivityForResult(capture, REQ_PHOTO)
        } catch (_: Exception) {
            // If no camera app can be started, the pending state is cleared and null is returned
            // at once.
            pendingPhoto = null
            photoFile = null
            result.success(null)
        }
    }

    // ---- file pick -----------------------------------------------------------

    private var pendingFile: MethodChannel.Result? = null
    /**
     * Only one capture is tracked at a time; a new capture answers the previous one with null.
     */
    private var pendingPhoto: MethodChannel.Result? = null
    /**
     * The file the camera writes to. onActivityResult checks and clears it.
     */
    private var photoFile: java.io.File? = null

    /**
     * One picker result is tracked at a time, and a new request resolves the old one with null.
     */
    private fun pickFile(result: MethodChannel.Result) {
        // Cancel any in-flight picker result before starting a new one.
        pendingFile?.success(null)
        // System content picker limited to the supported attachment types.
        val pick = Intent(Intent.ACTION_GET_CONTENT)
            .setType("*/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(
                Intent.EXTRA_MIME_TYPES, arrayOf(
                    "image/jpeg", "image/png", "application/pdf",
                    "video/mp4", "audio/ogg", "audio/mpeg",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                )
            )
        // Set before launching; cleared again if the launch fails.
        pendingFile = result
        try {
            activity.startActivityForResult(
                Intent.createChooser(pick, "Attach"), REQ_PICK_FILE)
        } catch (_: Exception) {
            pendingFile = null
            result.success(null)
        }
    }

    /** Copy the picked content URI into the app cache so callers get a stable
     *  File path. Runs off the main thread. */
    private fun copyPicked(uri: Uri): Map<String, Any?>? {
        val resolver = ctx.contentResolver
        var name = "file"
        // The display name falls back to "file" when the provider gives none.
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) name = c.getString(0) }
        // Characters outside letters, digits, dot, underscore, space and hyphen become "_". For
        // example "a/b:c.pdf" becomes "a_b_c.pdf". The returned "name" keeps the original text.
        val safe = name.replace(Regex("[^A-Za-z0-9._ -]"), "_").ifBlank { "file" }
        val dir = java.io.File(ctx.cacheDir, "wa_upload").apply { mkdirs() }
        // Prune stale copies (>1h) so repeated sends don't leak.
        dir.listFiles()?.forEach { if (System.currentTimeMillis() - it.lastModified() > 3_600_000L) it.delete() }
        // The timestamp prefix keeps two picks with the same name from overwriting each other.
        val dest = java.io.File(dir, "${System.currentTimeMillis()}_$safe")
        // A provider that yields no stream makes the whole pick resolve to null.
        resolver.openInputStream(uri)?.use { input ->
            dest.outputStream().use { out -> input.copyTo(out) }
        } ?: return null
        // An unknown type is reported as generic binary.
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        return mapOf("path" to dest.absolutePath, "name" to name, "mime" to mime, "size" to dest.length())
    }

    /** Basic device identity, OS version and memory figures. */
    private fun deviceDetails(): Map<String, Any?> {
        // Filled in place by getMemoryInfo. Both RAM figures are in bytes.
        val mem = android.app.ActivityManager.MemoryInfo()
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager)
            .getMemoryInfo(mem)
        return mapOf(
            "androidId" to Settings.Secure.getString(
                ctx.contentResolver, Settings.Secure.ANDROID_ID),
            "androidVersion" to Build.VERSION.RELEASE,
            "sdk" to Build.VERSION.SDK_INT,
            "brand" to Build.BRAND,
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "board" to Build.BOARD,
            "totalRam" to mem.totalMem,
            "availableRam" to mem.availMem,
        )
    }

    // ---- external app launch -------------------------------------------------

    /** Launch an external app, optionally targeted at a known package. */
    private fun launchExternal(intent: Intent, pkg: String?): Boolean {
        // Starting from the application context, not an activity, requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (pkg != null) intent.setPackage(pkg)
        return try {
            // Any launch failure, such as no matching app, becomes false.
            ctx.startActivity(intent); true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The host activity must forward every activity result. The request code chooses the branch,
     * and codes not listed are ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_PICK_FILE) {
            // With no caller waiting, the result is dropped.
            val cb = pendingFile ?: return
            pendingFile = null
            val uri = data?.data
            if (resultCode != Activity.RESULT_OK || uri == null) {
                cb.success(null); return
            }
            // Copy off the main thread (can be large) and answer on main.
            io.execute {
                // A copy failure resolves the caller with null, the same as a cancel.
                val map = try {
                    copyPicked(uri)
                } catch (_: Exception) { null }
                main.post { cb.success(map) }
            }
            return
        }
        if (requestCode == REQ_PHOTO) {
            val cb = pendingPhoto ?: return
            pendingPhoto = null
            val file = photoFile
            photoFile = null
            // Only RESULT_OK with a non-empty output file counts as a photo.
            if (resultCode == Activity.RESULT_OK && file != null &&
                file.exists() && file.length() > 0) {
                // The reply is the path of the cache file the camera wrote.
                cb.success(file.absolutePath)
            } else {
                file?.delete() // cancelled capture leaves an empty placeholder
                cb.success(null)
            }
            return
        }
        // Only the folder picker remains after the file and photo branches.
        if (requestCode != REQ_PICK_FOLDER) return
        val cb = pendingPick ?: return
        pendingPick = null
        val uri = data?.data
        if (resultCode == Activity.RESULT_OK && uri != null) {
            try {
                // Persisting the read grant keeps the folder readable after restart. If this
                // fails, the URI is still saved and returned.
                ctx.contentResolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: Exception) {}
            val paths = RecordingMatcher.paths(ctx)
            // Appends the folder only when it is not already saved, so picking the same folder
            // twice keeps one entry.
            if (!paths.contains(uri.toString())) RecordingMatcher.savePaths(ctx, paths + uri.toString())
            cb.success(uri.toString())
        } else cb.success(null)
    }
    /**
     * Answered in the REQ_PICK_FOLDER branch of onActivityResult.
     */
    private var pendingPick: MethodChannel.Result? = null

    /**
     * These codes route activity results and must stay distinct from each other and from the
     * permission codes drawn from nextCode.
     */
    companion object {
        const val REQ_PICK_FOLDER = 4001
        const val REQ_PICK_FILE = 4003
        const val REQ_PHOTO = 4002
    }
}
