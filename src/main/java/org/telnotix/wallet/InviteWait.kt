package org.telnotix.wallet

/** A share we are still waiting on. */
data class InviteWait(
    val sinceMs: Long,
    val why: String? = null,
)
