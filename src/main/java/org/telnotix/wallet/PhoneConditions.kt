package org.telnotix.wallet

/** The phone's network and power conditions right now. */
data class PhoneConditions(
    val online: Boolean,
    val wifi: Boolean,
    val charging: Boolean,
    val mobileBytesToday: Long,
    val batteryPercent: Int = 100,
)
