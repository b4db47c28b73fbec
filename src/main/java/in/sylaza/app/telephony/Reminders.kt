package `in`.sylaza.app.telephony

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import org.json.JSONObject

/** Reminder alarms, one per id; ReminderReceiver posts the notification when one fires. */
object Reminders {
    private const val KEPT = "reminders"

    private fun alarm(ctx: Context, id: String, extras: Intent? = null): PendingIntent {
        val i = Intent(ctx, ReminderReceiver::class.java).setData(Uri.fromParts("reminder", id, null))
        extras?.let { i.putExtras(it) }
        return PendingIntent.getBroadcast(ctx, 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun schedule(ctx: Context, id: String, whenMs: Long, title: String, body: String,
                 leadId: String?, phone: String?) {
        val route = Uri.Builder().path("/lead").appendQueryParameter("leadId", leadId ?: "")
            .appendQueryParameter("phone", phone ?: "").build().toString()
        val extras = Intent().putExtra("title", title).putExtra("body", body).putExtra("route", route)
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = alarm(ctx, id, extras)
        if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pi)
        } else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pi)
        forget(ctx, id, JSONObject().put("id", id))
    }

    /** Drops id from the kept reminders, and keeps add in its place when given. */
    fun forget(ctx: Context, id: String, add: JSONObject? = null) = synchronized(this) {
        Prefs.putObjects(ctx, KEPT, Prefs.objects(ctx, KEPT).filter { it.optString("id") != id } + listOfNotNull(add))
    }

    fun cancel(ctx: Context, id: String) {
        (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarm(ctx, id))
        forget(ctx, id)
    }

    fun cancelAll(ctx: Context) = Prefs.objects(ctx, KEPT).forEach { cancel(ctx, it.optString("id")) }
}
