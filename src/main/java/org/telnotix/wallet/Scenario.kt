/*
 * Three fixed supply projections, each pairing a title and story with a yearly table in millions.
 * supplyAt turns that table into a continuous curve in units.
 */
package org.telnotix.wallet

/**
 * One canned projection. supply in millions.
 */
enum class Scenario(val title: String, val story: String) {
    CALM(
        "Calm",
        "Fees reach 5% of supply a year. Supply keeps growing, to 1,091 M in year 20.",
    ),
    STEADY(
        "Steady",
        "Fees reach 20% of supply a year. Supply levels off, 489 M in year 20.",
    ),
    BUSY(
        "Busy",
        "A second wave lifts fees to 40% around year 16. Burning takes supply from 757 M to 432 M.",
    );

    val years: List<Year>
        get() = when (this) {
            CALM -> CALM_YEARS
            STEADY -> STEADY_YEARS
            BUSY -> BUSY_YEARS
        }

    /** supply (units) at a continuous time, linear between integer anchors. */
    fun supplyAt(t: Double): Double {
        // At or before t = 1 the table is skipped for earlySupply.
        if (t <= 1.0) return earlySupply(t)
        val ys = years
        // Clamping lo to [1, size-1] keeps both indexes valid; t = 2.5 gives lo = 2, blending
        // entries 1 and 2 halfway.
        val lo = t.toInt().coerceIn(1, ys.size - 1)
        val yLo = ys[lo - 1].supply * 1_000_000.0
        val yHi = ys[lo].supply * 1_000_000.0
        // Clamping f makes any t past the table end return the last entry.
        val f = (t - lo).coerceIn(0.0, 1.0)
        return yLo + (yHi - yLo) * f
    }
}
