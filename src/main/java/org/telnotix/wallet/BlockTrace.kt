/*
 * Holds one block's counts and its times, with the vote times as a list.
 */
package org.telnotix.wallet

data class BlockTrace(
  val height: Long,
  val proposer: Long,
  val payments: Int,
  val leaderMs: Long,
  val blockMs: Long,
  val votesMs: List<Long>,
  val members: Int,
  val agreedMs: Long,
  val finalMs: Long,
)
