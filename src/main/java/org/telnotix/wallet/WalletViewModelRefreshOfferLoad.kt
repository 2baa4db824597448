/*
 * Loads the offer identity from dir, the bootstrap join requests answered for that directory, and
 * explorer volunteers, returning all three as one Triple. A null answer yields an empty request
 * list.
 */
package org.telnotix.wallet

import java.io.File

import org.telnotix.PlataBootstrap

internal class WalletViewModelRefreshOfferLoad(private val model: WalletViewModel, private val dir: File) {
    suspend operator fun invoke(): Triple<Pair<String, String>, List<JoinRequest>, List<Volunteer>?> {
        val identity = OfferFile.read(dir)
        val answerJson = PlataBootstrap.joinRequests(dir.path)
        val bootstrapRequests = answerJson?.parseJoinRequests()
                ?: emptyList()
        // Without an offer the explorer is not asked for volunteers.
        val volunteers = if (identity.first.isNotEmpty()) {
            // An exception from the explorer or a null reply both leave volunteers null rather
            // than failing the whole load.
            runCatching { model.explorerClient.volunteers()?.let(::parseVolunteers) }
                    .getOrDefault(null)
        } else null
        return Triple(identity, bootstrapRequests, volunteers)
    }
}
