/*
 * Enumerates five fixed glyph constants; their ordinals follow declaration order, starting with
 * Send.
 */
package org.telnotix.wallet

enum class Glyph { Send, Receive, Scan, Swap, Offline }
