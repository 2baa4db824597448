package org.telnotix.wallet

/** The node's report on the invitations of a wallet. */
data class InviteStatus(
    val atMs: Long,
    val aDayGuest: Long,
    val aDayHost: Long,
    val days: Int,
    val host: HostStatus,
    val guest: GuestStatus?,
)
