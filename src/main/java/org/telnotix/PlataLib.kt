/*
 * Declares the JNA binding to the native plata_node library. Each method maps by name to a C
 * function. A Kotlin String goes in as a C string, an Int as a 32-bit integer and a Long as a
 * 64-bit integer. A Pointer? result is a native handle or string, and it comes back as null when C
 * returns a null pointer. The wrapper classes reach the library only through INSTANCE, which loads
 * it and installs the keystore callbacks before any other call runs. Int results follow no single
 * convention: some wrappers read 1 as success and others read 0.
 */
package org.telnotix

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * The C boundary of the native core, declared with plain JNA pointers.
 * [PlataKeystore] is installed on first load.
 */
interface PlataLib : Library {

    /** Callback the native core uses to seal/open bytes through the keystore. */
    interface KeystoreCallback : Callback {
        /**
         * JNA calls the single method of a Callback and passes raw native buffers together with
         * their lengths. JNA does not keep callback objects alive on its own, so whoever installs
         * one must keep it reachable for as long as native code may still call it.
         */
        fun invoke(kind: Int, input: Pointer?, inputLen: Long, out: Pointer?, outCap: Long): Long
    }

    fun plata_last_error(): Pointer?
    fun plata_free_string(s: Pointer?)

    fun plata_wallet_words(root: String): Pointer?
    fun plata_wallet_create(root: String): Pointer?
    fun plata_wallet_restore(root: String, words: String): Pointer?

    fun plata_random_words(wordCount: Int): Pointer?
    fun plata_key_import(json: String, root: String): Pointer?

    fun plata_balance(relay: String, genesisPath: String, walletPath: String): Pointer?
    fun plata_explore_blocks(relay: String, genesisPath: String, before: Long, limit: Int): Pointer?
    fun plata_explore_block(relay: String, genesisPath: String, height: Long): Pointer?
    fun plata_explore_address(relay: String, genesisPath: String, address: String): Pointer?
    fun plata_explore_heartbeat(relay: String, genesisPath: String, after: Long): Pointer?
    fun plata_explore_locks(relay: String, genesisPath: String, address: String): Pointer?
    fun plata_explore_volunteers(relay: String, genesisPath: String): Pointer?
    fun plata_explore_meeting_points(relay: String, genesisPath: String): Pointer?
    fun plata_explore_network(relay: String, genesisPath: String): Pointer?
    fun plata_watch(relay: String, genesisPath: String, walletPath: String, waitMs: Long): Pointer?
    fun plata_vouch(relay: String, genesisPath: String, walletPath: String, candidateHex: String): Int
    fun plata_history(relay: String, genesisPath: String, walletPath: String, historyPath: String): Pointer?
    fun plata_warm(relay: String, genesisPath: String): Int
    fun plata_bond(relay: String, genesisPath: String, walletPath: String): Int

    /**
     * PlataNode.useCheckpoint reads 1 as success. The offline and swap wrappers read 0 as success,
     * so check each caller before changing a return code.
     */
    fun plata_use_checkpoint(seatDir: String, text: String): Int
    fun plata_checkpoint_text(seatDir: String): Pointer?

    fun plata_use_keystore(sealFn: KeystoreCallback, openFn: KeystoreCallback): Int

    fun plata_send(relay: String, genesisPath: String, walletPath: String, toHex: String, amount: Long): Int
    /**
     * walletPathsCsv packs several wallet paths into one comma-joined string, the same packing
     * that PlataNode.start uses for relaysCsv.
     */
    fun plata_send_all(relay: String, genesisPath: String, walletPathsCsv: String, toHex: String): Pointer?

    fun plata_seat_key_id(seatDir: String): Pointer?
    fun plata_join(relay: String, genesisPath: String, walletPath: String, seatDir: String): Int
    fun plata_move_seat(relay: String, genesisPath: String, walletPath: String, seatDir: String): Int
    fun plata_leave(relay: String, genesisPath: String, walletPath: String): Int

    /**
     * Returns an opaque node handle that plata_status, plata_set_available, plata_is_meeting_point
     * and plata_stop take. PlataNode holds it under its lock and sets it to null after stopping,
     * so none of those calls reach a stopped handle.
     */
    fun plata_start(walletRoot: String, relaysCsv: String): Pointer?
    fun plata_status(node: Pointer): Pointer?
    fun plata_set_available(node: Pointer, available: Int)
    /**
     * PlataNode.isMeetingPoint treats any value other than 1 as false.
     */
    fun plata_is_meeting_point(node: Pointer): Int
    fun plata_stop(node: Pointer)

    fun plata_bootstrap_create(dir: String, planJson: String): Int
    /**
     * port is a signed 16-bit C value. A port above 32767 is passed as its wrapped Short: for
     * example, 40000.toShort() is -25536, which keeps the same 16 bits.
     */
    fun plata_bootstrap_start(dir: String, port: Short): Pointer?
    fun plata_bootstrap_stop(net: Pointer)
    fun plata_bootstrap_backup(dir: String): Pointer?
    fun plata_bootstrap_seats(dir: String): Pointer?
    fun plata_bootstrap_host_onion(net: Pointer, keyDir: String): Pointer?
    fun plata_testnet_start(dir: String): Pointer?
    fun plata_testnet_relay(net: Pointer): Pointer?
    fun plata_testnet_stop(net: Pointer)
    fun plata_bootstrap_onion(dir: String): Pointer?
    fun plata_bootstrap_set_meeting_points(dir: String, pointAddrsJson: String): Pointer?
    fun plata_bootstrap_mark_retired(dir: String, seat: Int): Int
    fun plata_bootstrap_restore(dir: String, json: String): Int
    fun plata_release_check(relay: String, genesisPath: String): Pointer?
    fun plata_release_verify_file(relay: String, genesisPath: String, apkPath: String, versionCode: Int): Int
    fun plata_release_download(relay: String, genesisPath: String, versionCode: Int, apkPath: String): Int
    fun plata_publish(relay: String, genesisPath: String, keyPath: String, apkPath: String, versionCode: Int, versionName: String, notes: String, progressPath: String): Int
    fun plata_tor_restart(dir: String): Int
    fun plata_tor_rehost()
    fun plata_tor_network_changed()
    fun plata_tor_start(root: String): Int
    fun plata_tor_status(): Pointer?
    fun plata_set_crash_file(path: String): Int
    fun plata_probe(onion: String, timeoutSecs: Int): Int
    fun plata_connection_note(attempt: String, line: String): Int
    fun plata_connection_log(): Pointer?
    fun plata_connection_log_file(path: String): Int
    fun plata_invite_register(relay: String, genesisPath: String, founderPath: String): Int
    fun plata_invite_status(relay: String, genesisPath: String, newcomerPath: String): Pointer?
    fun plata_invite_make(relay: String, genesisPath: String, walletPath: String, seat: Long): Pointer?
    fun plata_invite_list(walletPath: String, seat: Long): Pointer?
    fun plata_invite_find(text: String): Pointer?
    fun plata_founder_codes_check(text: String, launchAt: String): Pointer?
    fun plata_nearby_receive(genesisPath: String, walletPath: String): Pointer?
    fun plata_nearby_take(genesisPath: String, walletPath: String, sealedBlobHex: String): Pointer?
    fun plata_invites_book(root: String, genesisPath: String): Pointer?
    fun plata_invites_set(dir: String, what: String, value: String): Int
    fun plata_invites_tick(relay: String, genesisPath: String, dir: String, giftWallet: String): Pointer?
    fun plata_founder_code(walletPath: String, launchAt: String, seatDir: String): Pointer?
    fun plata_invite_cancel(relay: String, genesisPath: String, founderPath: String, inviteCodeHex: String): Int
    /**
     * Unlike plata_swap_tick, this call and plata_usdc_address take no relay argument, so
     * PlataSwaps runs them once and not through RelayOrder.
     */
    fun plata_usdc_send(genesisPath: String, walletPath: String, swapDir: String, toHex: String, amount: Long): Pointer?
    fun plata_swap_tick(relay: String, genesisPath: String, walletPath: String, swapDir: String): Pointer?
    fun plata_usdc_address(walletPath: String): Pointer?
    fun plata_swap_post(relay: String, genesisPath: String, walletPath: String, swapDir: String, sell: Int, plata: Long, usdc: Long, minPlata: Long, minutes: Int, keep: Int): Pointer?
    fun plata_swap_take(relay: String, genesisPath: String, walletPath: String, swapDir: String, offerIdHex: String, fillAmount: Long): Pointer?
    fun plata_swap_withdraw(relay: String, genesisPath: String, walletPath: String, swapDir: String, sell: Int): Int
    /**
     * PlataSwaps.cancel reads 0 as success, and so do the wrappers for plata_swap_withdraw,
     * plata_offline_want and plata_offline_stop.
     */
    fun plata_swap_cancel(genesisPath: String, walletPath: String, swapDir: String, swapIdHex: String): Int
    /**
     * plata_stress_stop takes no argument that identifies a run. PlataStress.stop swallows any
     * Throwable it raises.
     */
    fun plata_stress_run(relay: String, genesisPath: String, walletPath: String, dir: String, rate: Int, secs: Int, progressPath: String): Pointer?
    fun plata_stress_stop()
    /**
     * Returns JSON with fees and wallets fields, which PlataStress.cost reads as a Long and an
     * Int. Any parse failure there yields null.
     */
    fun plata_stress_cost(genesisPath: String, rate: Int, secs: Int): Pointer?
    fun plata_join_requests(walletRoot: String): Pointer?
    fun plata_remove_join_request(walletRoot: String, newcomerHex: String): Int
    fun plata_send_join_note(relay: String, genesisPath: String, newcomerWalletPath: String, name: String, contact: String, text: String, forSeat: Long): Int
    fun plata_offline_status(genesisPath: String, walletPath: String): Pointer?
    fun plata_offline_want(genesisPath: String, walletPath: String, amount: Long): Int
    fun plata_offline_stop(genesisPath: String, walletPath: String): Int
    /**
     * Of the offline calls, only this one takes a relay, so PlataOffline.sync is the only offline
     * method routed through RelayOrder.
     */
    fun plata_offline_sync(relay: String, genesisPath: String, walletPath: String): Pointer?
    fun plata_nearby_check(genesisPath: String, walletPath: String, tag: String, helloHex: String): Pointer?
    fun plata_nearby_tag(helloHex: String): Pointer?
    fun plata_nearby_pay(genesisPath: String, walletPath: String, tag: String, helloHex: String, amount: Long, invoiceHex: String): Pointer?
    fun plata_pick(relaysCsv: String, skip: String, genesisPath: String): Pointer?
    companion object {
        /** Loaded once; [PlataKeystore] is installed on first load. */
        val INSTANCE: PlataLib by lazy {
            // Native.load looks up the library by the name plata_node (libplata_node.so on Linux
            // and Android) and throws if it is absent. Kotlin's default lazy is synchronized, so
            // concurrent first accesses load and install only once. If loading or install throws,
            // nothing is cached and the next access tries again.
            Native.load("plata_node", PlataLib::class.java).also { PlataKeystore.install(it) }
        }
    }
}
