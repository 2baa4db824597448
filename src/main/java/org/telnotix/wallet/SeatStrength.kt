package org.telnotix.wallet

/** Seat strength as rounded 0-100% figures; weights are in thousandths. */
data class SeatStrength(val weight: Int, val ageWeight: Int) {
    /**
     * Rounds half up: weight 5 gives (500 + 500) / 1000 = 1, weight 4 gives 0.
     */
    val percent: Int get() = (weight * 100 + 500) / FULL_SEAT
    val timePercent: Int get() = (ageWeight * 100 + 500) / FULL_SEAT
    /**
     * Non-positive ageWeight gives 0 rather than dividing by zero; the result is capped at 100.
     */
    val trustPercent: Int get() =
        if (ageWeight <= 0) 0
        else (((weight.toLong() * 100 + ageWeight / 2) / ageWeight).toInt()).coerceAtMost(100)
}
