/*
 * No-argument function object that calls payNearbyWithLock on the activity, not the view model.
 */
package org.telnotix.wallet

internal class PayNearbyWithLockRef(private val activity: MainActivity) : (() -> Unit) {
  override operator fun invoke() = activity.payNearbyWithLock()
}
