package org.telnotix.wallet

/** What keeps the seat from earning. */
enum class EarnBlock { None, Off, Offline, NeedsCharger, LowBattery, NeedsWifi, DataCapReached }
