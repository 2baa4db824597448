@file:JvmName("SwapServiceKt")

package org.telnotix.wallet

import org.json.JSONObject

/** Counts the swaps in a tick answer that are not marked finished. */
@Throws(org.json.JSONException::class)
fun unfinished(tick: JSONObject): Int {
    // A missing "swaps" array counts as zero.
    val list = tick.optJSONArray("swaps") ?: return 0
    var n = 0
    for (i in 0 until list.length()) {
        val s = list.getJSONObject(i)
        // An entry without "finished" counts as finished.
        if (!s.optBoolean("finished", true)) n += 1
    }
    return n
}
