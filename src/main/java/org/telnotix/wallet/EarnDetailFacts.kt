package org.telnotix.wallet

/**
 * What PlataCore reported about this phone as a helper.
 */
data class EarnDetailFacts(
    /** phone software version string */
    val version: String,
    /** partner this phone runs, if any */
    val partner: Long?,
    /** partner seat, when the phone had one */
    val phoneSeat: Long?,
    /** was the phone running? */
    val running: Boolean,
    /** can the phone serve at all? */
    val available: Boolean,
    /** is the phone still catching up with the network? */
    val catchingUp: Boolean,
    /** this phone's chain height */
    val phoneHeight: Long,
    /** the network's height */
    val networkHeight: Long,
    /** peers this phone is linked to */
    val links: Int,
    /** this phone's private share, as a percentage */
    val privatePercent: Int?,
    /** this phone's private share as text */
    val privateDetail: String?,
    /** what the offer was made for */
    val offeredFor: Long,
    /** was the offer recorded? */
    val offerRecorded: Boolean,
    /** is the phone serving? */
    val serving: Boolean,
    /** the last problem reported; null = none */
    val lastProblem: String?,
    /** how many pauses there were */
    val pauses: Int = 0,
    /** longest pause, ms */
    val longestPauseMs: Long = 0,
    /** is battery saver on? */
    val batterySaver: Boolean = false,
    /** has Android allowed the phone to keep working in the background? */
    val backgroundAllowed: Boolean = true,
)
