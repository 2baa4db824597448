package org.telnotix.wallet

/**
 * What the invitation screen shows and is in the middle of asking. Every
 * field has a default, so an empty state can be made without arguments.
 */
data class InviteScreenState(
    val tapAt: Long = 0L,
    val code: MyCode? = null,
    val madeMs: Long? = null,
    val register: RegisterStage = RegisterStage.Running,
    val registerSince: Long = 0L,
    val registerMs: Long? = null,
    val used: Boolean = false,
    val failed: String? = null,
    val sendNote: String? = null,
    val copyNote: String? = null,
)
