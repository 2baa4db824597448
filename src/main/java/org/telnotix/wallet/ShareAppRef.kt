/*
 * A no-argument callback that calls activity.shareApp, so it holds the activity rather than the
 * view model.
 */
package org.telnotix.wallet

class ShareAppRef(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.shareApp()
    }
}
