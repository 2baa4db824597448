package org.telnotix

import com.sun.jna.Pointer

/**
 * A local testnet hosted in this process.
 */
class PlataTestnet private constructor(
    private var handle: Pointer?,
    /** The testnet directory. */
    val directory: String,
    /** The relay address of this testnet. */
    val relay: String,
) : AutoCloseable {

    /** This testnet's genesis file. */
    val genesisPath: String get() = "$directory/genesis.json"

    /** The faucet's wallet. */
    val faucetWalletPath: String get() = "$directory/user-0.json"

    /** A founder's wallet (i in 0 until [FOUNDERS]). */
    fun founderWalletPath(i: Int): String = "$directory/seat-$i/identity.json"

    @Synchronized
    fun stop() {
        // Locking with stop keeps two threads from stopping the same handle.
        handle?.let { PlataLib.INSTANCE.plata_testnet_stop(it) }
        // Clearing the handle makes a repeat stop or close a no-op.
        handle = null
    }

    override fun close() = stop()

    companion object {
        /** Number of founder seats. */
        const val FOUNDERS = 4

        /**
         * Start a testnet in [directory]. Returns null (and sets the last
         * error) on failure.
         */
        fun start(directory: String): PlataTestnet? {
            val lib = PlataLib.INSTANCE
            val net = lib.plata_testnet_start(directory) ?: return null
            // The relay must be read before the handle is wrapped, because the object needs it.
            val relay = lib.take(lib.plata_testnet_relay(net))
            if (relay == null) {
                // Stop the started net here; otherwise it keeps running with no object left to
                // stop it.
                lib.plata_testnet_stop(net)
                return null
            }
            return PlataTestnet(net, directory, relay)
        }
    }
}
