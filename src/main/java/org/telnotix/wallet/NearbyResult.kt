/*
 * Sealed result: Answered carries an ok flag and a detail, while Failed carries a reason.
 */
package org.telnotix.wallet

sealed class NearbyResult {
    data class Answered(val ok: Boolean, val detail: String) : NearbyResult()
    data class Failed(val reason: String) : NearbyResult()
}
