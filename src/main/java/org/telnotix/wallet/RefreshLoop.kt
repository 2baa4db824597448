package org.telnotix.wallet

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The loop that keeps the screen current. While the wallet is ready it
 * loads the address once, refreshes, checks for an update, records what
 * was learned at most every half hour and refreshes the Earn board while
 * its tab is open. Then it waits for the next cycle.
 */
internal suspend fun WalletViewModel.refreshLoop(app: Application) {
    // Never exits on its own; only cancellation or an exception thrown inside ends it.
    while (true) {
        if (wallet.exists() && !unopened && !creating && !restore.restoring) {
            // The wallet is ready and is not being created or restored.
            if (address.isEmpty()) {
                val (loaded, openError) = withContext(Dispatchers.IO) { AddressLookup(this@refreshLoop)(this) }
                // The next cycle begins at once, without the wait at the bottom.
                if (loaded == null) { unopened(openError); continue }
                address = loaded
                home = home.copy(partner = Earn.wasPartner(app, loaded))
                InviteStore.ownedBy(app, loaded)
                earn = earn.copy(invites = earn.invites.copy(
                    status = InviteStore.status(app),
                    giftHidden = InviteStore.giftHidden(app)))
                homeInvitation = earn.invites.found
                showKept(loaded)
            }
            refresh()
            checkForUpdate()
            // At most every half hour, record what was learned.
            if (System.currentTimeMillis() - learnedAt > 1_800_000L) {
                // Stamped before the write, so the half-hour gap counts from when it started, not
                // when it ended.
                learnedAt = System.currentTimeMillis()
                withContext(Dispatchers.IO) { MeetingPointsLookup(app)(this) }
            }
            // The Earn board is refreshed only while its tab is open.
            if (screen == Screen.Earn) refreshEarn()
        }
        // Wait for the next cycle; the pace depends on a pending payment
        // and on whether the app is in front.
        val every = refreshEvery(home.pending != null, inFront, false)
        // A signal on soon may end the wait early; otherwise the timeout ends it after every, and the
        // null result is ignored.
        withTimeoutOrNull(every) { SoonReceiver(this@refreshLoop)(this) }
    }
}
