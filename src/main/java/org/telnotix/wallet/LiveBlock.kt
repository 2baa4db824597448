package org.telnotix.wallet

/** One block seen on this phone's node, for the live card: its height, its
 *  proposer and the number of payments it carries. */
data class LiveBlock(val height: Long, val proposer: Long, val payments: Int)
