package org.telnotix.wallet

/** What one gift row shows, as finished words. */
data class GiftView(
    val label: String,
    val right: String? = null,
    val rightGood: Boolean = false,
    val marks: String? = null,
    /** -1 when not set. */
    val today: Int = -1,
    val received: String? = null,
    val daysLeft: String? = null,
    val missedDay: Int? = null,
    /** A complete sentence that replaces the whole status line. */
    val line: String? = null,
    val canHide: Boolean = false
)
