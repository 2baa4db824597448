package org.telnotix.wallet

/** What the wallet has told the keeper about not yet earning. */
data class NoticeState(
    val reason: NotEarning? = null,  // the standing reason on screen
    val since: Long = 0L,            // when it first appeared
    val told: NotEarning? = null,    // the reason we last told the keeper
    val toldAt: Long = 0L,
    val earnedOnce: Boolean = false, // a unit has paid before
)
