package org.telnotix.wallet

/** One line of a summary: a label and its amount. */
data class SumLine(val label: String, val amount: String)
