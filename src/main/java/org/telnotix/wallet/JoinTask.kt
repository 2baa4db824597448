package org.telnotix.wallet

// What is known about an in-progress access request.
data class JoinTask(
    val savedAt: Long,
    // When the join message was sent. Null means not yet.
    val joinSentAt: Long? = null,
    // When the access request was last sent to the founder. Null means not yet.
    val noteSentAt: Long? = null,
    // When the request was kept. Null means not yet.
    val keptAt: Long? = null,
    // Set once the request has failed, with the reason.
    val failed: String? = null,
    // Whether the person was already told of acceptance.
    val acceptedTold: Boolean = false,
    // The invitation code, if any.
    val invite: String? = null,
) {
    /**
     * Once keptAt or failed is set, the request is no longer active and JoinService.start does
     * nothing.
     */
    val active get() = keptAt == null && failed == null
}
