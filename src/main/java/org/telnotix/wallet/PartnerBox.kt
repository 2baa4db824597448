package org.telnotix.wallet

/** The states a partner can be shown in. */
enum class PartnerBox {
    /**
     * Reordering or renaming these constants changes their ordinals and names.
     */
    Earning,
    WaitingForTurn,
    WaitingToJoin,
    Offline,
    Off,
    Paused,
    Elsewhere,
    Reconnecting,
    NotHeard,
    Behind,
    NoInternet,
    Starting,
    Connecting,
    Syncing,
}
