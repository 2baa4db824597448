/*
 * Immutable snapshot of joining state; defaults mean unrecorded, no vouches, three needed, nothing
 * stopped.
 */
package org.telnotix.wallet

data class JoinChain(
    val recorded: Boolean = false, val vouches: Int = 0, val needed: Int = 3,
    val seat: Long? = null, val earning: Boolean = false, val keptBefore: Long? = null,
    val testNetwork: Boolean = false, val stopped: String? = null,
)
