package org.telnotix.wallet

/** The surface state of one keeper's offer block. */
data class OfferState(
    val daysLeft: Int? = null,                  // renewal countdown
    val on: Boolean = false,                    // defaults to off
    val nickname: String = "",
    val region: String = "",
    val editing: Boolean = false,               // the form is open
    val steps: List<ProgressStep>? = null,      // the publish-step ladder
    val requests: List<JoinRequest> = emptyList(),
    val note: Pair<String, String>? = null,
    val confirmDismiss: String? = null,         // pending dismissal to confirm; null when none
    val cardActive: Boolean = false,
    val error: String? = null,
)
