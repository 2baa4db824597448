package org.telnotix.wallet

/** One swap offer between PLATA and USDC units. */
data class SwapOffer(
    val id: String,
    val sells: Boolean,
    val plataUnits: Long,
    val usdcUnits: Long,
    /** Fill floor. */
    val minPlataUnits: Long,
    val expiresMs: Long,
    val mine: Boolean = false,
    val keep: Boolean = false,
    val doneUnits: Long = 0,
) {
    /** USDC units per PLATA unit. */
    val price: Double get() = usdcUnits.toDouble() / plataUnits
}
