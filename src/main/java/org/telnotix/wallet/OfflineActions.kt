package org.telnotix.wallet

/** The offline wallet face's three functions: the surface takes them from the
 *  wallet and never decides what they do. Each defaults to doing nothing. */
data class OfflineActions(
    val manage: () -> Unit = {},
    val pay: () -> Unit = {},
    val receive: () -> Unit = {},
)
