package org.telnotix.wallet

// State rendered by the home screen.
data class HomeState(
    val units: Long?,
    val online: Boolean,
    val bondUnits: Long = 0,
    val testNetwork: Boolean = false,
    val faucetBusy: Boolean = false,
    val pending: String? = null,
    val faucetMessage: String? = null,
    val recent: List<PaymentRow>? = null,
    val payment: PaymentProgress? = null,
    val partner: Boolean = false,
    val seat: SeatInfo? = null,
    val locks: List<SwapLock> = emptyList(),
    val earning: PartnerBox? = null,
    val earningSince: Long? = null,
    val backgroundBlocked: Boolean = false,
    val connection: ConnectionLog? = null,
    val connectionNote: String? = null,
    val seenAt: Long? = null,
    val tried: Boolean = false,
    val internet: Boolean = true,
    val offlineCard: OfflineCard? = null,
    val offlineDelta: Long = 0,
    val offlineNote: String? = null,
    val earnLine: String = "",
)
