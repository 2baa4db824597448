/*
 * Wraps the native swap and USDC calls for one wallet, one genesis file and one swaps directory.
 * The calls that need a relay (tick, post, withdraw and take) go through RelayOrder.first over the
 * relay list. usdcAddress, cancel and sendUsdc run once with no relay. withdraw turns a nonzero
 * code into null, so first sees no result, and a null from first becomes false.
 */
package org.telnotix

/**
 * Swaps between plata and USDC for one wallet.
 */
class PlataSwaps(
    private val walletPath: String,
    genesisPath: String,
    private val relays: List<String>,
    private val swapsDir: String,
) {
    private val genesisPath = genesisPath
    /** Runs [call] against the relays in order. */
    private fun <T> first(call: (String) -> T?): T? = RelayOrder.first(relays, genesisPath, call)

    fun usdcAddress(): String? = PlataLib.INSTANCE.take(PlataLib.INSTANCE.plata_usdc_address(walletPath))

    /** The swap records as JSON. */
    fun tick(): String? = first {
        PlataLib.INSTANCE.take(PlataLib.INSTANCE.plata_swap_tick(it, genesisPath, walletPath, swapsDir))
    }

    /**
     * sell and keep cross the boundary as 1 or 0. For example, post(sell = true, …, keep = false)
     * passes 1 and 0.
     */
    fun post(sell: Boolean, plata: Long, usdc: Long, minPlata: Long,
             minutes: Int, keep: Boolean): String? = first {
        PlataLib.INSTANCE.take(PlataLib.INSTANCE.plata_swap_post(it, genesisPath, walletPath, swapsDir,
            if (sell) 1 else 0, plata, usdc, minPlata, minutes, if (keep) 1 else 0))
    }

    /** [sells]: true = sell side, false = buy side, null = both. */
    fun withdraw(sells: Boolean?): Boolean = first {
        (PlataLib.INSTANCE.plata_swap_withdraw(it, genesisPath, walletPath, swapsDir,
            when (sells) { true -> 1; false -> 0; null -> -1 }) == 0).takeIf { ok -> ok }
    } ?: false

    /**
     * The plata argument is passed as the native fillAmount parameter, and offerId is passed
     * through as hex text.
     */
    fun take(offerId: String, plata: Long): String? = first {
        PlataLib.INSTANCE.take(PlataLib.INSTANCE.plata_swap_take(it, genesisPath, walletPath, swapsDir,
            offerId, plata))
    }

    /**
     * Returns true only when the native code is exactly 0.
     */
    fun cancel(swapId: String): Boolean =
        PlataLib.INSTANCE.plata_swap_cancel(genesisPath, walletPath, swapsDir, swapId) == 0

    fun sendUsdc(to: String, units: Long): String? =
        PlataLib.INSTANCE.take(PlataLib.INSTANCE.plata_usdc_send(genesisPath, walletPath, swapsDir,
            to, units))
}
