/*
 * Immutable data class pairing a code with its shown form, an optional seat, a name and a note.
 */
package org.telnotix.wallet

data class InviteFound(
  val code: String,
  val shown: String,
  val seat: Long?,
  val name: String,
  val note: String
)
