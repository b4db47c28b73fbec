package `in`.sylaza.app.telephony

import android.content.Context

/** The access token, in preferences of its own, apart from the plain Prefs. */
object SecureToken {
    private fun store(ctx: Context) = ctx.getSharedPreferences("sylaza_token", Context.MODE_PRIVATE)

    fun save(ctx: Context, token: String) = store(ctx).edit().putString("token", token).apply()

    fun read(ctx: Context): String = store(ctx).getString("token", null) ?: ""

    fun clear(ctx: Context) = store(ctx).edit().remove("token").apply()
}
