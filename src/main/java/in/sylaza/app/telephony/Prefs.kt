package `in`.sylaza.app.telephony

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** The app's plain preferences; the access token lives apart, in SecureToken. */
object Prefs {
    fun p(ctx: Context): SharedPreferences = ctx.getSharedPreferences("sylaza", Context.MODE_PRIVATE)

    /** A JSON array of objects kept under key; callers may change the objects and put them back. */
    fun objects(ctx: Context, key: String): MutableList<JSONObject> {
        val a = JSONArray(p(ctx).getString(key, null) ?: "[]")
        return MutableList(a.length()) { a.getJSONObject(it) }
    }

    fun putObjects(ctx: Context, key: String, list: List<JSONObject>) =
        p(ctx).edit().putString(key, JSONArray(list).toString()).apply()

    fun strings(ctx: Context, key: String): List<String> {
        val a = JSONArray(p(ctx).getString(key, null) ?: "[]")
        return List(a.length()) { a.getString(it) }
    }

    fun putStrings(ctx: Context, key: String, list: List<String>) =
        p(ctx).edit().putString(key, JSONArray(list).toString()).apply()

    fun setSimMode(ctx: Context, simId: String, mode: String) =
        p(ctx).edit().putString("sim_mode_$simId", mode).apply()

    /** The mode that setSimMode stored for that SIM, or null when none was set. */
    fun simMode(ctx: Context, simId: String): String? = p(ctx).getString("sim_mode_$simId", null)

    fun apiBase(ctx: Context): String = p(ctx).getString("apiBase", null) ?: ""

    fun token(ctx: Context): String = SecureToken.read(ctx)
}
