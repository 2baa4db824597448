package org.telnotix.wallet

/** Where the weight rose from, where it stands now, where the curve runs to its ceiling. */
data class StrengthRoad(
    val startMs: Long, val fullMs: Long, val nowMs: Long,
    val startPercent: Int, val nowPercent: Int, val fullPercent: Int,
    val marks: List<StrengthMark>,
) {
    /**
     * With no span (fullMs not after startMs) the road counts as complete; otherwise elapsed time
     * is clamped to 0..1.
     */
    val done: Float get() = if (fullMs > startMs)
        ((nowMs - startMs).toFloat() / (fullMs - startMs)).coerceIn(0f, 1f) else 1f
    /** fullPercent over nowPercent, rounded to a whole number (1 when nowPercent is not positive). */
    val growth: Int get() = if (nowPercent <= 0) 1 else
        (((fullPercent * 10).toFloat() / nowPercent).toInt() + 5) / 10
}
