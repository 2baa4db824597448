/*
 * A no-argument callback that goes through the activity rather than the view model to call
 * usdcSendWithLock.
 */
package org.telnotix.wallet

class UsdcSendWithLockRef(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.usdcSendWithLock()
    }
}
