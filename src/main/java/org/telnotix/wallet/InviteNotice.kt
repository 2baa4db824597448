/*
 * Immutable data class with a numeric id, a title and text; equality compares all three fields.
 */
package org.telnotix.wallet

data class InviteNotice(
  val id: Int,
  val title: String,
  val text: String
)
