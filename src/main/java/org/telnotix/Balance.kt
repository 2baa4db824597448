package org.telnotix

/**
 * One account reading from the chain, in its smallest units, as the native side reports it.
 */
data class Balance(
    val units: Long,
    val nonce: Long,
    val height: Long,
    val epoch: Long = 0,
    val seat: Long? = null,
    val vouches: Long? = null,
    val bondUnits: Long = 0,
    val seatKey: String? = null,
)
