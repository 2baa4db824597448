package org.telnotix.wallet

/** Соседний телефон, замеченный при поиске. */
data class NearbyPhone(val prefix: String, val askedUnits: Long?, val seenMs: Long) {
    /**
     * Recomputed from prefix on every read, not stored.
     */
    val code get() = nearbyCode(prefix)
}
