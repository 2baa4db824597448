package org.telnotix.wallet

/**
 * What PlataCore and this phone's own record can say about a helper.
 */
data class EarnFacts(
    /** when a join request was sent, if one was */
    val requestSentAtMs: Long? = null,
    /** is this phone recorded in the network? */
    val recorded: Boolean = false,
    val vouches: Int = 0,
    val needed: Int = 3,
    /** this phone's seat — null while none granted */
    val seat: Long? = null,
    /** the phone's seat as the core counts it */
    val phoneSeat: Long? = null,
    /** is this phone connected right now? */
    val connected: Boolean = false,
    val phoneHeight: Long = 0,
    val networkHeight: Long = 0,
    val serving: Boolean = false,
    /** what the core counted for this phone */
    val earnedUnits: Long = 0,
    val testNetwork: Boolean = false,
    /** null = unknown when the next epoch begins */
    val nextEpochInMs: Long? = null,
    /** the instant the facts above were read */
    val nowMs: Long = 0,
)
