/*
 * Keeps one balance per address as JSON under "bal-<address>" in the "offline" preferences; read
 * returns null if nothing is stored or parsing fails.
 */
package org.telnotix.wallet

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * The last balance the wallet saw for an address, cached so it can be shown
 * without a connection.
 */
object LastSeen {
    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("offline", Context.MODE_PRIVATE)

    fun save(c: Context, address: String, b: SeenBalance) {
        // Empty addresses are skipped, so nothing lands under a bare "bal-" key.
        if (address.isEmpty()) return
        val o = JSONObject()
            .put("units", b.units)
            .put("bond", b.bondUnits)
            .put("nonce", b.nonce)
            .put("at", b.seenAt)
        prefs(c).edit().putString("bal-$address", o.toString()).apply()
    }

    fun read(c: Context, address: String): SeenBalance? = runCatching {
        val raw = prefs(c).getString("bal-$address", null) ?: return null
        val o = JSONObject(raw)
        // A missing "units" or "at" throws, so read gives null; "bond" and "nonce" default to 0.
        SeenBalance(
            o.getLong("units"), o.optLong("bond"),
            o.optLong("nonce"), o.getLong("at")
        )
    }.getOrNull()
}
