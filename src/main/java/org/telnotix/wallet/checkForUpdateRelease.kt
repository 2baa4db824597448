/*
 * Passes on the release that updates.check() finds; its exceptions are not caught here.
 */
package org.telnotix.wallet

import org.telnotix.AppRelease

fun WalletViewModel.checkForUpdateRelease(): AppRelease? = updates.check()
