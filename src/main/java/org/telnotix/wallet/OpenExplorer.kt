/*
 * Fetches network numbers and the 15 latest blocks off the main thread, seeds the live beat with
 * those blocks, and merges the results into explorer state, keeping the old values when a fetch
 * fails.
 */
package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.telnotix.lastNetworkError

/** The Explorer tab: live numbers for the network and its latest blocks. */
suspend fun WalletViewModel.openExplorerTask() {
    val (info, error) = withContext(Dispatchers.IO) {
        val raw = explorerClient.network()
        raw?.let(::parseNetwork) to lastNetworkError()
    }
    // Blocks are fetched only when network info arrived, because their range starts from its
    // latest height.
    val blocks = info?.let {
        withContext(Dispatchers.IO) { explorerClient.blocks(it.latest, 15) }
            ?.let(::parseBlocks)
    }
    blocks?.let { list -> beat.seed(list.map { LiveBlock(it.height, it.proposer, it.payments) }) }
    explorer = explorer.copy(
        network = info ?: explorer.network,
        blocks = blocks ?: explorer.blocks,
        loading = false,
        error = when {
            info != null -> null
            offline -> "Needs the network. It comes back by itself once online."
            else -> noAnswer(error)
        })
    // maxOf keeps the tip from ever moving backward.
    if (info != null) networkTip = maxOf(networkTip, info.latest)
    if (info != null && offline) refreshSoon()
}
