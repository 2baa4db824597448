package org.telnotix.wallet

/** The system's weight rule: the starting weight, the ramp length in epochs and the epoch length. */
data class StrengthRule(
    val startWeight: Int = 100,
    val rampEpochs: Long = 12_960,
    /** The protocol clock: 1 epoch per 10 minutes. */
    val epochMs: Long = 600_000,
)
