package org.telnotix.wallet

/**
 * One swap, rendered for a human.
 */
data class SwapRow(
    val id: String,
    val buying: Boolean,
    val plataUnits: Long,
    val usdcUnits: Long,
    val stage: String,
    val steps: List<Pair<String, Long>>,
    val problem: String? = null,
    val canCancel: Boolean = false,
    val cancelled: Boolean = false,
)
