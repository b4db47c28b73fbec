package `in`.sylaza.app.telephony

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager

/** The phone's active SIMs, and calls placed on one of them. */
object SimManager {
    fun list(ctx: Context): List<Map<String, Any?>> {
        val sm = ctx.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
        return (sm.activeSubscriptionInfoList ?: emptyList()).map {
            val id = it.subscriptionId.toString()
            mapOf(
                "id" to id,
                "slot" to it.simSlotIndex,
                "carrier" to (it.carrierName ?: it.displayName)?.toString(),
                "mode" to Prefs.simMode(ctx, id),
            )
        }
    }

    /** Places the call through Telecom, on the phone account of simSlot when one is given. */
    fun place(ctx: Context, number: String, simSlot: Int?): Boolean {
        val tm = ctx.getSystemService(TelecomManager::class.java) ?: return false
        val extras = Bundle()
        if (simSlot != null) tm.callCapablePhoneAccounts.getOrNull(simSlot)
            ?.let { extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it) }
        tm.placeCall(Uri.fromParts("tel", number, null), extras)
        return true
    }
}
