package `in`.sylaza.app.telephony

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog.Calls
import android.telephony.PhoneNumberUtils
import androidx.core.content.ContextCompat

/** Rows of the phone's call log, oldest first. */
object CallLogReader {
    val TYPES = mapOf(
        Calls.INCOMING_TYPE to "INCOMING", Calls.OUTGOING_TYPE to "OUTGOING",
        Calls.MISSED_TYPE to "MISSED", Calls.VOICEMAIL_TYPE to "VOICEMAIL",
        Calls.REJECTED_TYPE to "REJECTED", Calls.BLOCKED_TYPE to "BLOCKED",
        Calls.ANSWERED_EXTERNALLY_TYPE to "ANSWERED_EXTERNALLY",
    )

    /** Rows from sinceMillis on; with a number, only that number's (in any format). No permission: none. */
    fun read(ctx: Context, sinceMillis: Long, number: String?): List<Map<String, Any?>> {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALL_LOG) !=
            PackageManager.PERMISSION_GRANTED) return emptyList()
        val cols = arrayOf(Calls.NUMBER, Calls.CACHED_NAME, Calls.TYPE, Calls.DATE, Calls.DURATION,
            Calls.PHONE_ACCOUNT_ID)
        val rows = ArrayList<Map<String, Any?>>()
        ctx.contentResolver.query(Calls.CONTENT_URI, cols, "${Calls.DATE} >= ?",
            arrayOf(sinceMillis.toString()), "${Calls.DATE} ASC")?.use { c ->
            while (c.moveToNext()) {
                val n = c.getString(0) ?: ""
                if (!number.isNullOrEmpty() && !PhoneNumberUtils.compare(ctx, n, number)) continue
                rows.add(mapOf(
                    "number" to n,
                    "name" to c.getString(1),
                    "type" to (TYPES[c.getInt(2)] ?: "UNKNOWN"),
                    "ts" to c.getLong(3),
                    "durationSec" to c.getLong(4),
                    "simId" to c.getString(5),
                ))
            }
        }
        return rows
    }
}
