package org.telnotix.wallet

/**
 * Callbacks for the Ask line; each does nothing unless given.
 */
class AskActions(
    val open: () -> Unit = {},
    val name: (String) -> Unit = {},
    val contact: (String) -> Unit = {},
    val text: (String) -> Unit = {},
    val send: () -> Unit = {},
    val close: () -> Unit = {},
)
