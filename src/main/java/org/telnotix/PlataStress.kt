package org.telnotix

import org.json.JSONObject

/**
 * Stress test runner against one relay.
 */
class PlataStress(private val genesisPath: String, private val relay: String) {

    /** Runs a stress test at [rate] for [secs]; result JSON, or null. */
    fun run(walletPath: String, dir: String, rate: Int, secs: Int,
            progressPath: String): String? =
        PlataLib.INSTANCE.take(PlataLib.INSTANCE.plata_stress_run(
            relay, genesisPath, walletPath, dir, rate, secs, progressPath))

    /** Stops the running test; errors are ignored. */
    fun stop() {
        // Catching Throwable also covers a library that fails to load, so stop never throws.
        try { PlataLib.INSTANCE.plata_stress_stop() } catch (_: Throwable) {}
    }

    /** The cost estimate: (fees, wallets), or null. */
    fun cost(rate: Int, secs: Int): Pair<Long, Int>? = try {
        PlataLib.INSTANCE.take(PlataLib.INSTANCE.plata_stress_cost(genesisPath, rate, secs))?.let {
            val j = JSONObject(it)
            // A missing key or bad JSON throws here and becomes null below.
            j.getLong("fees") to j.getInt("wallets")
        }
    } catch (_: Throwable) { null }
}
