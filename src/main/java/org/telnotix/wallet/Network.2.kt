package org.telnotix.wallet

import org.json.JSONObject

// The files a network seat keeps.
val OLD_NETWORK_SEAT_FILES = listOf(
    "genesis.json", "blocks.log", "safety.json", "progress.bin",
    "status.json", "finalised.log", "snapshot.bin", "checkpoint.txt",
    "meeting_point.json", "known-meeting-points.txt", "waiting.json",
)

// Name of the file that records which network a seat belongs to.
const val NETWORK_MARKER = "network-id.txt"

/** The records signing depends on. */
val SIGNING_RECORDS = listOf("safety.json", "progress.bin")

// What a user is shown when the network does not answer.
fun noAnswerLine(why: String?, founder: Boolean): String = when {
    // The founder case is checked only when a reason is given.
    why == null -> "The network did not answer. Try again soon."
    // A founder whose own network on this phone is down is told where to start it.
    founder && why.contains("on this phone is not running") ->
        "The network on this phone is not running. Start it in Admin, Network."
    else -> "The network did not answer: $why. Try again soon."
}

/**
 * The network id, "chain_id/genesis_seed", read from a genesis record, or null when it
 * cannot be read.
 */
fun networkId(genesisJson: String): String? = runCatching {
    // Text that is not JSON, or a missing chain_id or genesis_seed, throws and gives null.
    // {"genesis":{"chain_id":7,"genesis_seed":"s"}} gives "7/s".
    val root = JSONObject(genesisJson)
    // A genesis record is {"genesis":{chain_id, genesis_seed}}; a bare one is the same two
    // fields one level up.
    val g = root.optJSONObject("genesis") ?: root
    "${g.getLong("chain_id")}/${g.getString("genesis_seed")}"
}.getOrNull()
