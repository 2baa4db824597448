package org.telnotix.wallet

/** A nearby phone seen during the scan. */
data class NearbyPhone(val prefix: String, val askedUnits: Long?, val seenMs: Long) {
    /**
     * Recomputed from prefix on every read, not stored.
     */
    val code get() = nearbyCode(prefix)
}
