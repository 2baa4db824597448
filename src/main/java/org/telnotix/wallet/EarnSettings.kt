package org.telnotix.wallet

/**
 * When the seat may earn: switched on, on mobile data too, a daily mobile-data cap in MB (0 means
 * no cap), unplugged on battery, and whether to tell about payouts and pauses. Earn.save keeps them.
 */
data class EarnSettings(
    val on: Boolean = false,
    val mobileData: Boolean = false,
    val dataCapMb: Int = 0,
    val battery: Boolean = false,
    val alertsOn: Boolean = false,
)
