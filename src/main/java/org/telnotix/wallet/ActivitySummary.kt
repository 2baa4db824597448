package org.telnotix.wallet

/** A rolled-up view for the Activity screen: what was earned, received and
 *  sent, per-day earnings, and the underlying payments. */
data class ActivitySummary(
    val earned: Long,
    val received: Long,
    val sent: Long,
    val days: List<EarnDay>,
    val payments: List<PaymentRow>,
)
