package org.telnotix

/**
 * Invitation codes: finding them in text, making, registering and
 * cancelling them, and keeping the invites book.
 *
 * The calls that return JSON return null on any error.
 */
object PlataInvites {

    /** The invitation found in [text], as JSON. */
    fun find(text: String): String? =
        take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_invite_find(text))

    /** The invitations of the wallet at [walletPath]; a null [seat]
     *  is passed to the core as -1. */
    fun mine(walletPath: String, seat: Long?): String? =
        take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_invite_list(walletPath, seat ?: -1L))

    /** Makes a new invitation; a null [seat] is passed to the core
     *  as -1. */
    fun make(
        founderRelay: String,
        genesisPath: String,
        walletPath: String,
        seat: Long?,
    ): String? = take(
        PlataLib.INSTANCE, PlataLib.INSTANCE.plata_invite_make(
            founderRelay, genesisPath, walletPath, seat ?: -1L,
        )
    )

    /** Registers this wallet's invitation with the founder's relay;
     *  returns the core's status code. */
    fun register(
        founderRelay: String,
        genesisPath: String,
        walletPath: String,
    ): Int = PlataLib.INSTANCE.plata_invite_register(founderRelay, genesisPath, walletPath)

    /** Cancels the invitation [code]; returns the core's status code. */
    fun cancel(
        founderRelay: String,
        genesisPath: String,
        walletPath: String,
        code: String,
    ): Int = PlataLib.INSTANCE.plata_invite_cancel(founderRelay, genesisPath, walletPath, code)

    /** The state of this wallet's invitation as the founder's relay
     *  reports it. */
    fun status(
        founderRelay: String,
        genesisPath: String,
        walletPath: String,
    ): String? = take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_invite_status(founderRelay, genesisPath, walletPath))

    /** What the invites book in [networkDir] says now. */
    fun book(networkDir: String, genesisPath: String): String? =
        take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_invites_book(networkDir, genesisPath))

    /** Sets [what] to [value] in the invites book; true on success. */
    fun set(networkDir: String, what: String, value: String): Boolean =
        PlataLib.INSTANCE.plata_invites_set(networkDir, what, value) == 0

    /** Advances the invites book once and returns the core's report. */
    fun tick(
        ownRelay: String,
        genesisPath: String,
        networkDir: String,
        giftWalletPath: String,
    ): String? = take(
        PlataLib.INSTANCE, PlataLib.INSTANCE.plata_invites_tick(
            ownRelay, genesisPath, networkDir, giftWalletPath,
        )
    )
}
