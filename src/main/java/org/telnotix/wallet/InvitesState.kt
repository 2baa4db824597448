package org.telnotix.wallet

/** Everything the invite screen shows. */
data class InvitesState(
    val found: InviteFound? = null,
    val typing: Boolean = false,
    val typed: String = "",
    val typedProblem: String? = null,
    val status: InviteStatus? = null,
    val answeredAt: Long? = null,
    val wait: InviteWait? = null,
    val mine: List<MyCode> = emptyList(),
    val giftHidden: Boolean = false,
    val confirmCancel: String? = null,
    val cancelling: String? = null,
    val rowNote: Pair<String, String>? = null,
)
