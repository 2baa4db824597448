/*
 * Immutable data class for an invite card: a nullable left value, three texts, an enabled flag and
 * a nullable reason.
 */
package org.telnotix.wallet

data class InviteCardView(
  val left: Int?,
  val line: String,
  val forThem: String,
  val forYou: String,
  val enabled: Boolean,
  val reason: String?
)
