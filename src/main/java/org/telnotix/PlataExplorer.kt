package org.telnotix

import com.sun.jna.Pointer

/**
 * The read-only explorer getters (`plata_explore_*`). Each call goes to the relays in [RelayOrder]'s order and
 * returns the first JSON string received, or null.
 */
class PlataExplorer(private val genesisPath: String, private val relays: List<String>) {

    /**
     * The native getter receives one relay at a time. The same genesisPath goes both to RelayOrder
     * and to every call, so relay choice and lookups refer to one chain.
     */
    private fun ask(call: (String) -> Pointer?): String? =
        RelayOrder.first(relays, genesisPath) { relay -> take(PlataLib.INSTANCE, call(relay)) }

    /** Prepare a relay that answers — see [RelayOrder.warm]. */
    fun warm(): Boolean = RelayOrder.warm(relays, genesisPath)

    /** Chain-wide summary. */
    fun network(): String? = ask { PlataLib.INSTANCE.plata_explore_network(it, genesisPath) }

    /** One page of blocks relative to [before], [count] at most. */
    fun blocks(before: Long, count: Int = 20): String? =
        ask { PlataLib.INSTANCE.plata_explore_blocks(it, genesisPath, before, count) }

    /** One block at [height]. */
    fun block(height: Long): String? = ask { PlataLib.INSTANCE.plata_explore_block(it, genesisPath, height) }

    /** One account, looked up by its trimmed address. */
    fun address(address: String): String? =
        ask { PlataLib.INSTANCE.plata_explore_address(it, genesisPath, address.trim()) }

    /** The heartbeat after [after]. */
    fun heartbeat(after: Long): String? =
        ask { PlataLib.INSTANCE.plata_explore_heartbeat(it, genesisPath, after) }

    /** The locks for one account, looked up by its trimmed address. */
    fun locks(address: String): String? =
        ask { PlataLib.INSTANCE.plata_explore_locks(it, genesisPath, address.trim()) }

    /** The chain's meeting points. */
    fun meetingPoints(): String? = ask { PlataLib.INSTANCE.plata_explore_meeting_points(it, genesisPath) }

    /** The chain's volunteers. */
    fun volunteers(): String? = ask { PlataLib.INSTANCE.plata_explore_volunteers(it, genesisPath) }
}
