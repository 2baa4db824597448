package org.telnotix.wallet

/** Shown where an action can only happen while online. */
const val NEEDS_NETWORK =
    "Needs the network. It comes back by itself once online."

/** Coarse "how long ago" text for an elapsed time in milliseconds; negatives count as zero. */
fun agoText(ms: Long): String {
    val mins = ms.coerceAtLeast(0) / 60_000
    return when {
        mins < 1 -> "just now"
        mins < 60 -> "$mins min ago"
        // Below 48 h, whole hours are shown, truncated: 119 min gives "1 h ago" and 2880 min gives
        // "2 days ago".
        mins < (48 * 60) -> "${mins / 60} h ago"
        else -> "${mins / (60 * 24)} days ago"
    }
}

/**
 * The offline line the user sees, or `null` when there is nothing to say.
 *
 * Always `null` while online. Without a [seenAt] time, a line is only shown
 * once a fetch has been tried.
 */
fun offlineLine(online: Boolean, tried: Boolean, seenAt: Long?, nowMs: Long): String? {
    if (online) return null
    return when {
        seenAt == null ->
            if (tried) "Offline. Your balance shows once back online." else null
        else -> {
            // A seenAt later than nowMs gives a negative span, which agoText shows as "just now".
            val ago = agoText(nowMs - seenAt)
            if (tried) "Offline. Last seen the network $ago." else "Last seen the network $ago."
        }
    }
}
