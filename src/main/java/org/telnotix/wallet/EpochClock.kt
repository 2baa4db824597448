package org.telnotix.wallet

import kotlin.ranges.coerceAtLeast

/**
 * The measured epoch length.
 *
 * The length is taken from the local time between two observed epoch
 * advances, divided by the number of epochs advanced, and never set below a
 * quarter of the estimate.
 */
class EpochClock(private val estimateMs: Long) {
    private var epoch: Long? = null
    private var startedAtMs: Long? = null

    /** Measured epoch length, or null until two epoch advances have been seen. */
    var lengthMs: Long? = null
        private set

    /** One epoch sample with its local observation time. */
    fun observe(epoch: Long, nowMs: Long) {
        val last = this.epoch
        if (last == null) {
            this.epoch = epoch
            return
        }
        if (epoch > last) {
            // The first advance only records its time, because the first sample may fall anywhere
            // inside an epoch.
            val started = startedAtMs
            if (started != null) {
                val advanced = (epoch - last)
                // Example: advance to 11 at 5000, then to 13 at 25000, gives (25000 - 5000) / 2 =
                // 10000 ms.
                lengthMs = ((nowMs - started) / advanced).coerceAtLeast(estimateMs / 4)
            }
            startedAtMs = nowMs
            this.epoch = epoch
        }
        // Repeated or older epochs are ignored.
    }

    /**
     * Milliseconds remaining until the measured boundary, clamped to zero.
     * Null when nothing has been measured yet or the boundary is more than
     * [OVERDUE_MS] in the past.
     */
    fun nextInMs(nowMs: Long): Long? {
        // The boundary is one measured length after the last advance. Example: advance at 5000
        // with length 10000, asked at 12000, gives 3000.
        val next = (startedAtMs ?: return null) + (lengthMs ?: return null) - nowMs
        // Once the boundary has passed, the result stays 0 until it is more than OVERDUE_MS late.
        if (next < -OVERDUE_MS) return null
        return next.coerceAtLeast(0)
    }

    companion object {
        // How long past the expected boundary the countdown is still shown (as zero).
        const val OVERDUE_MS = 300_000L
    }
}
