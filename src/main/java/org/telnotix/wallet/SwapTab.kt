/*
 * Names the two swap tabs; SwapState starts on Buy.
 */
package org.telnotix.wallet

enum class SwapTab { Buy, Sell }
