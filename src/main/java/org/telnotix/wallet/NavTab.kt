package org.telnotix.wallet

/** Top-level tabs with their labels. */
enum class NavTab(val label: String) { Wallet("Wallet"), Earn("Earn"), Explorer("Explorer"), Admin("Admin") }
