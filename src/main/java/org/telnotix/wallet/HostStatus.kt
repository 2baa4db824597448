/*
 * Immutable snapshot with an optional seat and partner days, limits, a next time and HostInvite
 * entries.
 */
package org.telnotix.wallet

data class HostStatus(
  val seat: Long?,
  val partnerDays: Long?,
  val block: String,
  val minDays: Long,
  val left: Int,
  val nextMs: Long,
  val list: List<HostInvite>
)
