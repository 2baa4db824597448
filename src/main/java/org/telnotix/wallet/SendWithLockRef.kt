/*
 * No-argument function object that calls sendWithLock on the activity, not the view model.
 */
package org.telnotix.wallet

internal class SendWithLockRef(private val activity: MainActivity) : (() -> Unit) {
  override operator fun invoke() = activity.sendWithLock()
}
