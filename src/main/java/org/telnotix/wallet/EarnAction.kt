package org.telnotix.wallet

/** Whether the node should run and whether it should offer itself. */
data class EarnAction(val run: Boolean, val offer: Boolean)
