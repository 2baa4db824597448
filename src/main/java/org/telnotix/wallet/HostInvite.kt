/*
 * Immutable data class holding one invite's state, timestamps, optional guest seat and gift flag,
 * daily counters and units.
 */
package org.telnotix.wallet

/**
 * If shared is omitted it takes the earned value, so earned = 3 gives shared = 3.
 */
data class HostInvite(
  val mark: String,

  
  val state: String,
  val madeMs: Long,
  val validUntilMs: Long,
  val guestSeat: Long?,
  val gift: Boolean?,

  
  val day: Int,
  val earned: Int,
  val today: Boolean,

  
  val units: Long,
  val ownToday: Boolean = true,
  val shared: Int = earned
)
