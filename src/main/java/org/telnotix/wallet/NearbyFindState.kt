package org.telnotix.wallet

/** Proximity-finder state: the phones seen, when the scan started, the current time,
 * an error and a not-ready note. */
data class NearbyFindState(
    val phones: List<NearbyPhone> = emptyList(),
    val startMs: Long = 0,
    val nowMs: Long = 0,
    val error: String? = null,
    val notReady: String? = null
) {
    // Replaces any earlier entry for the prefix with a fresh one and moves "now" to that time.
    fun seen(prefix: String, asked: Long?, at: Long): NearbyFindState {
        // Keeps at most one entry per prefix. The refreshed entry goes last, so the list follows
        // the order of sightings.
        val kept = phones.filter { it.prefix != prefix } + NearbyPhone(prefix, asked, at)
        // nowMs tracks the latest sighting, not a clock.
        return copy(phones = kept, nowMs = at)
    }
}
