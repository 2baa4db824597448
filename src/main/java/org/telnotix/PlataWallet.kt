package org.telnotix

import java.io.File
import org.json.JSONArray
import org.json.JSONException

/** this phone's Plata wallet: one key file, and everything this client does with it.
 *  none of it touches the Android framework. */
class PlataWallet(
    private val walletPath: String,
    private val genesisPath: String,
    private val relays: List<String>,
) {
    /** does this phone have a wallet file yet. */
    fun exists(): Boolean = File(walletPath).exists()

    /** the address only if a wallet file already exists; null means none yet. */
    fun addressIfOpens(): String? =
        if (!exists()) null
        else PlataLib.INSTANCE.take(PlataLib.INSTANCE.plata_wallet_create(walletPath))

    /** this account's address, creating the wallet on first use. */
    fun address(): String =
        PlataLib.INSTANCE.take(PlataLib.INSTANCE.plata_wallet_create(walletPath))
            ?: error("could not create the wallet key")

    /** the backup words of this wallet's key; empty when none could be read. */
    fun backupWords(): List<String> =
        PlataLib.INSTANCE.take(PlataLib.INSTANCE.plata_wallet_words(walletPath))?.split(" ") ?: emptyList()

    /** restore the key from backup words. Returns the address it produced, or null. */
    fun restore(words: String): String? =
        PlataLib.INSTANCE.take(PlataLib.INSTANCE.plata_wallet_restore(walletPath, words))

    /** the state of this wallet as the first relay that answers reports it.
     *  null when no relay answered or the reply could not be read. */
    fun balance(): Balance? =
        RelayOrder.first(relays, genesisPath) {
            // A relay whose call comes back null is skipped for the next one. Parsing runs only
            // after the loop, so an unreadable reply still ends the search and yields null.
            PlataLib.INSTANCE.take(PlataLib.INSTANCE.plata_balance(it, genesisPath, walletPath))
        }?.let { parseBalance(it) }

    /** ask the current relay for this wallet's state, passing `waitMs` on to the node.
     *  null when there is no relay or no readable answer. */
    fun watch(waitMs: Long): Balance? = RelayOrder.current(relays)?.let {
        // Only the current relay is asked. A failure here neither tries another relay nor changes
        // which one is current.
        PlataLib.INSTANCE.take(PlataLib.INSTANCE.plata_watch(it, genesisPath, walletPath, waitMs))
            ?.let { json -> parseBalance(json) }
    }

    /** send `units` to `toAddress` through the first relay that takes it. */
    fun send(toAddress: String, units: Long): SendResult {
        // Checked before any relay is contacted, so a bad address costs no network call.
        if (!isAddress(toAddress)) return SendResult.InvalidAddress
        return seatOp { PlataLib.INSTANCE.plata_send(it, genesisPath, walletPath, toAddress.trim(), units) }
    }

    /** run one signed operation against each relay in turn until one gives a definite
     *  answer; Offline when none did. */
    private fun seatOp(call: (String) -> Int): SendResult =
        RelayOrder.first(relays, genesisPath) {
            // Any non-null result stops the loop, so an InvalidAddress from one relay is final and
            // is not retried elsewhere.
            when (call(it)) {
                // Codes 0 and 4 both count as Sent.
                0, 4 -> SendResult.Sent
                1 -> SendResult.InvalidAddress
                3 -> SendResult.NotEnough
                // anything else is not an answer: try the next relay
                else -> null
            }
        } ?: SendResult.Offline

    /** take a seat with the key in `seatDir`. */
    fun join(seatDir: String): SendResult =
        seatOp { PlataLib.INSTANCE.plata_join(it, genesisPath, walletPath, seatDir) }

    /** vouch for `candidateAddress` from this phone's key. */
    fun vouch(candidateAddress: String): SendResult {
        if (!isAddress(candidateAddress)) return SendResult.InvalidAddress
        return seatOp { PlataLib.INSTANCE.plata_vouch(it, genesisPath, walletPath, candidateAddress.trim()) }
    }

    /** leave a join note at `relay`, addressed to the holder of `forSeat` when one is given
     *  (-1 is passed for none). */
    fun sendJoinNote(
        relay: String,
        name: String,
        contact: String,
        text: String,
        forSeat: Long? = null,
    ): NoteResult =
        when (PlataLib.INSTANCE.plata_send_join_note(relay, genesisPath, walletPath, name, contact, text, forSeat ?: -1L)) {
            // Only the given relay is tried. Codes here differ from seatOp, where 4 means Sent,
            // and every unlisted code, 2 and 3 included, reads as Offline.
            0 -> NoteResult.Kept
            1 -> NoteResult.Invalid
            5 -> NoteResult.NoKey
            4 -> NoteResult.NotConfirmed
            else -> NoteResult.Offline
        }

    /** what became of a join note. */
    enum class NoteResult { Kept, Invalid, Offline, NotConfirmed, NoKey }

    /** bond this wallet's balance behind its own seat. */
    fun bond(): SendResult =
        seatOp { PlataLib.INSTANCE.plata_bond(it, genesisPath, walletPath) }

    /** move the seat to the key in `seatDir`. */
    fun moveSeat(seatDir: String): SendResult =
        seatOp { PlataLib.INSTANCE.plata_move_seat(it, genesisPath, walletPath, seatDir) }

    /** the key id of the seat in `seatDir`, or null. */
    fun seatKeyId(seatDir: String): String? =
        PlataLib.INSTANCE.take(PlataLib.INSTANCE.plata_seat_key_id(seatDir))

    /** the founder code for `launchPath` and the seat in `seatDir`, or null. */
    fun founderCode(launchPath: String, seatDir: String): String? =
        PlataLib.INSTANCE.take(PlataLib.INSTANCE.plata_founder_code(walletPath, launchPath, seatDir))

    /** this wallet's history as the first relay that answers reports it; null when none did. */
    fun history(historyPath: String): String? =
        RelayOrder.first(relays, genesisPath) {
            PlataLib.INSTANCE.take(PlataLib.INSTANCE.plata_history(it, genesisPath, walletPath, historyPath))
        }

    /** leave the seat this wallet holds. */
    fun leave(): SendResult =
        seatOp { PlataLib.INSTANCE.plata_leave(it, genesisPath, walletPath) }

    /**
     * Each outcome is a single object, so results can be compared with == as well as with is.
     */
    sealed class SendResult {
        object InvalidAddress : SendResult()
        object NotEnough : SendResult()
        object Offline : SendResult()
        object Sent : SendResult()
    }

    companion object {
        /** send everything `wallets` hold to `toAddress` in one request.
         *  the `sent` figure of each entry in the reply, or null when no relay answered. */
        @Throws(JSONException::class)
        fun sendAll(wallets: List<String>, genesisPath: String, relays: List<String>, toAddress: String): List<Long>? {
            // Wallet paths travel as one newline-separated string, so a path must not contain a
            // newline. An empty list sends an empty string.
            val raw = RelayOrder.first(relays, genesisPath) { relay ->
                PlataLib.INSTANCE.take(
                    PlataLib.INSTANCE.plata_send_all(relay, genesisPath, wallets.joinToString("\n"), toAddress.trim())
                )
            } ?: return null
            // A reply that is not a JSON array, or an element that is not an object, throws
            // JSONException to the caller.
            val arr = JSONArray(raw)
            // Entries keep the order of the reply. An entry without a numeric sent field reads as
            // 0.
            return List(arr.length()) { arr.getJSONObject(it).optLong("sent") }
        }

        fun isAddress(s: String): Boolean = Address.isValid(s)

        /** read a balance reply; null unless balance, nonce and height are all present. */
        internal fun parseBalance(json: String): Balance? {
            // Takes the first match anywhere in the text, nested objects included. Only unsigned
            // digits match, so a negative value reads as absent, and a number past Long.MAX_VALUE
            // gives null. Example: {"balance": 120} gives 120.
            fun field(key: String): Long? =
                Regex("\"$key\"\\s*:\\s*(\\d+)").find(json)?.groupValues?.get(1)?.toLongOrNull()

            val balance = field("balance") ?: return null
            val nonce = field("nonce") ?: return null
            val height = field("height") ?: return null
            // epoch and bond fall back to 0, while seat and vouches stay null when absent.
            val epoch = field("epoch") ?: 0L
            val seat = field("seat")
            val vouches = field("vouches")
            val bond = field("bond") ?: 0L
            // Accepted only as exactly 64 lowercase hex digits; any other form leaves seatKey
            // null.
            val seatKey = Regex("\"seat_key\"\\s*:\\s*\"([0-9a-f]{64})\"").find(json)?.groupValues?.get(1)
            return Balance(balance, nonce, height, epoch, seat, vouches, bond, seatKey)
        }
    }
}
