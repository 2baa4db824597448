/*
 * Groups the callbacks that invite screens can fire. Some take a code string and some take a
 * MyCode value.
 */
package org.telnotix.wallet

/**
 * Each callback defaults to a no-op lambda, so callers supply only the handlers they use.
 */
class InviteActions(
  val join: () -> Unit = {},
  val without: () -> Unit = {},
  val openCode: () -> Unit = {},
  val code: (String) -> Unit = {},
  val invite: () -> Unit = {},

  val sendAgain: (MyCode) -> Unit = {},
  val askCancel: (MyCode) -> Unit = {},
  val cancel: (MyCode) -> Unit = {},
  val keep: () -> Unit = {},
  val hideGift: () -> Unit = {}
)
