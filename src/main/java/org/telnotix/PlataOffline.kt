package org.telnotix

/**
 * Offline and nearby payments for one wallet.
 */
class PlataOffline(private val walletPath: String, private val genesisPath: String) {
    /**
     * For want and stop, 0 means success, unlike PlataNode.useCheckpoint, which expects 1.
     */
    private val lib get() = PlataLib.INSTANCE

    /** The offline wallet's state as JSON. */
    fun status(): String? = lib.take(lib.plata_offline_status(genesisPath, walletPath))

    /** Declare the amount to receive. */
    fun want(units: Long): Boolean = lib.plata_offline_want(genesisPath, walletPath, units) == 0

    /** Stop offline receiving. */
    fun stop(): Boolean = lib.plata_offline_stop(genesisPath, walletPath) == 0

    /** Sync the offline wallet through the relays in order. JSON result. */
    fun sync(relays: List<String>): String? = RelayOrder.first(relays, genesisPath) {
        // Each attempt gets its relay as it from RelayOrder.first.
        lib.take(lib.plata_offline_sync(it, genesisPath, walletPath))
    }

    /** Start receiving nearby. JSON result. */
    fun receive(): String? = lib.take(lib.plata_nearby_receive(genesisPath, walletPath))

    /** Open a received sealed note. */
    fun take(sealedHex: String): String? =
        lib.take(lib.plata_nearby_take(genesisPath, walletPath, sealedHex))

    /** Scanner: check a (qr, hello) pair. */
    fun check(qr: String, helloHex: String): String? = lib.take(lib.plata_nearby_check(
        genesisPath, walletPath, qr, helloHex))

    /** The QR tag derived from a hello. */
    fun qrOfHello(helloHex: String): String? = lib.take(lib.plata_nearby_tag(helloHex))

    /** Pay [units] to the (qr, hello) pair; [resend] is empty unless resending. */
    fun pay(qr: String, helloHex: String, units: Long, resend: String = ""): String? =
        lib.take(lib.plata_nearby_pay(genesisPath, walletPath, qr, helloHex, units, resend))

}
