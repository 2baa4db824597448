package org.telnotix

/** which relay to ask: remembers the last public relay that answered, so later calls
 *  go there first. */
object RelayOrder {
    /**
     * Volatile makes each read and write visible across threads, but first() runs several steps,
     * so concurrent calls may overwrite each other's lastGood.
     */
    @Volatile private var lastGood: String? = null
    // when the node's own relay last failed a call; it is passed over for OWN_RETRY_MS after that
    @Volatile private var ownFailedAt: Long = 0L
    private const val OWN_RETRY_MS = 10_000L

    /** record that `relay` answered. */
    fun answered(relay: String) { lastGood = relay }

    /** the last relay that answered while it is one of `relays`, else the first of them. */
    fun current(relays: List<String>): String? =
        lastGood?.takeIf { it in relays } ?: relays.firstOrNull()

    /** `relays` with the last one that answered moved to the front. */
    fun order(relays: List<String>): List<String> =
        lastGood?.let { g -> if (g in relays) listOf(g) + relays.filter { it != g } else relays } ?: relays

    /** try relays until `call` returns non-null, and return that.
     *  null when every distinct relay was tried or none could be picked. */
    fun <T> first(
        relays: List<String>,
        genesisPath: String,
        call: (String) -> T?,
    ): T? {
        val tried = ArrayList<String>()
        // Each pass adds one entry to tried, so there are at most as many calls as distinct
        // relays.
        while (tried.size < relays.distinct().size) {
            // Read once so this pass sees a single value even if another thread changes it.
            val heard = lastGood
            // the node's own relay goes first unless it failed recently, then the last relay
            // that answered, then whatever pick chooses
            val own = relays.firstOrNull { isOwn(it) && it !in tried }
                ?.takeIf { System.currentTimeMillis() - ownFailedAt >= OWN_RETRY_MS }
            val next = own
                ?: heard?.takeIf { it in relays && it !in tried }
                ?: pick(relays, tried, genesisPath)
                ?: return null
            tried.add(next)

            val got = call(next)
            if (got != null) {
                // only a public relay is remembered
                if (!isOwn(next)) lastGood = next
                return got
            }
            // Example: a failure at 1,000 ms keeps the own relay out of first place until 11,000
            // ms.
            if (isOwn(next)) ownFailedAt = System.currentTimeMillis()
            // Cleared only if no other thread has since recorded a different relay.
            if (lastGood == next) lastGood = null
        }
        return null
    }

    /** a relay on this device: a unix socket or loopback. */
    fun isOwn(relay: String) =
        relay.startsWith("unix:") || relay.startsWith("127.0.0.1:")

    /** pick a usable relay ahead of time and remember it; true if one was found. */
    fun warm(relays: List<String>, genesisPath: String): Boolean {
        val r = pick(relays, emptyList(), genesisPath)
        if (r != null) lastGood = r
        return r != null
    }

    /** ask the library for a usable relay among `relays` that is not in `tried`. */
    private fun pick(relays: List<String>, tried: List<String>, genesisPath: String): String? =
        try {
            PlataLib.INSTANCE.take(
                PlataLib.INSTANCE.plata_pick(relays.joinToString("\n"), tried.joinToString("\n"), genesisPath)
            )
        } catch (e: Throwable) {
            // the native call failed: take the first relay not yet tried
            relays.firstOrNull { it !in tried }
        }
}
