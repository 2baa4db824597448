package org.telnotix.wallet

import kotlin.Pair

/**
 * Every field has a default, so ExplorerState() has no network, no blocks, an empty search and no
 * error.
 */
data class ExplorerState(
    val network: NetworkInfo? = null,
    val blocks: List<BlockRow> = emptyList(),
    val search: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    /** Opened block detail. */
    val block: BlockDetail? = null,
    /** Opened address detail. */
    val address: AddressDetail? = null,
    /** Dev-fund address with its value. */
    val devFund: Pair<String, Int>? = null,
    /** Launch time in ms, or null when unknown. */
    val launchedMs: Long? = null,
)
