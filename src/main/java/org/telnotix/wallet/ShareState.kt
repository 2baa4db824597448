/*
 * Share state; defaults mean no last action, no steps and no copy offer.
 */
package org.telnotix.wallet

data class ShareState(
    val last: ShareAction? = null,
    val steps: List<ProgressStep> = emptyList(),
    val offerCopy: Boolean = false,
)
