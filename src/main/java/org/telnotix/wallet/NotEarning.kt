package org.telnotix.wallet

// Why the background is not earning right now, the line that says so, and how long the
// cause must stand before it is told.
enum class NotEarning(val text: String, val afterMs: Long) {
    Offline("No internet connection. It earns again once connected.", 5 * 60 * 1000L),
    /**
     * An afterMs of 0 means the reason is told at once. Longer waits, such as 5 minutes for
     * Offline, keep short gaps from being shown.
     */
    LowBattery("Battery below 20%. Plug in the charger to earn.", 0),
    NeedsWifi("No Wi-Fi, and mobile data is off in Earn. It earns again on Wi-Fi.", 2 * 60 * 1000L),
    DataCap("Today's data limit is reached. It earns again tomorrow.", 0),
    NotRunning("Its partner stopped on this phone. Plata starts it again by itself.", 3 * 60 * 1000L),
    NoLink("It cannot reach the other partners. Check the internet connection.", 10 * 60 * 1000L),
    CatchingUp("It is catching up with the network. Keep it on Wi-Fi.", 10 * 60 * 1000L),
    NotHeard("The network does not count its votes. Open Plata to check.", 15 * 60 * 1000L),
}
