package org.telnotix.wallet

/** The current tab and the callback for switching tabs. */
data class NavActions(val current: NavTab, val onTab: (NavTab) -> Unit)
