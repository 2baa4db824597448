/*
 * Holds one immutable snapshot of the wallet's swap state: USDC balance and address, offers and
 * swap rows, typed amounts, progress steps and send details. Every field has a default, so
 * SwapState() gives an empty starting state, and data-class copy produces each changed state.
 */
package org.telnotix.wallet

/**
 * Unit counts such as usdcUnits and sendableUnits are nullable Longs, while typed amount, price
 * and sendAmount stay raw strings.
 */
data class SwapState(
    val usdcUnits: Long? = null,
    val usdcAddress: String = "",
    val tab: SwapTab = SwapTab.Buy,
    val offers: List<SwapOffer> = emptyList(),
    val swaps: List<SwapRow> = emptyList(),
    val amount: String = "",
    val price: String = "",
    val busy: Boolean = false,
    val steps: List<ProgressStep> = emptyList(),
    val error: String? = null,
    val myOffers: List<SwapOffer> = emptyList(),
    val keepOpen: Boolean = true,
    val arcProblem: String? = null,
    val offline: Boolean = false,
    val cancelling: String? = null,
    val cancelNote: Pair<String, String>? = null,
    val addressCopied: Boolean = false,
    val topUpFrom: Long? = null,
    val topUpSteps: List<ProgressStep> = emptyList(),
    val test: Boolean = false,
    val sendableUnits: Long? = null,
    // the Send stage: where the USDC is going, how much, and the live steps
    val sendOpen: Boolean = false,
    val sendTo: String = "",
    val sendAmount: String = "",
    val sendBusy: Boolean = false,
    val sendSteps: List<ProgressStep> = emptyList(),
    val title: String = "",
    val topUpWaiting: Boolean = false,
    val takers: List<SwapOffer> = emptyList(),
    val bookCursor: String? = null,
)
