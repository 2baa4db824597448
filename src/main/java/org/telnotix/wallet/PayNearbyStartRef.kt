/*
 * A no-argument callback that goes through the activity rather than the view model to call
 * payNearbyStart.
 */
package org.telnotix.wallet

class PayNearbyStartRef(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.payNearbyStart()
    }
}
