package org.telnotix.wallet

/** The wallet's moves on the offer block. The wallet fills them; the callee calls. */
class OfferActions(
    val toggle: (Boolean) -> Unit = {},     // flip the offer
    val nickname: (String) -> Unit = {},
    val region: (String) -> Unit = {},
    val save: () -> Unit = {},
    val edit: () -> Unit = {},
    val openWhatsApp: (JoinRequest) -> Unit = {},
    val copy: (JoinRequest) -> Unit = {},
    val vouch: (JoinRequest) -> Unit = {},
    val askDismiss: (String) -> Unit = {},
    val dismiss: (String) -> Unit = {},
    val cancelDismiss: () -> Unit = {},
)
