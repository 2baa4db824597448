package org.telnotix.wallet

import android.content.Context
import android.os.Looper
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject
import org.telnotix.PlataExplorer
import org.telnotix.PlataTestnet
import org.telnotix.PlataTor
import org.telnotix.PlataWallet

/// The network configuration the wallet works against: the genesis, the relay
/// meeting points to try in order, and the embedded test network with its faucet.
object Network {
    // How long the seat's status file counts as fresh for its own meeting point.
    const val OWN_POINT_FRESH_MS = 30_000L

    // Base units sent by one faucet payment.
    const val FAUCET_UNITS = 100_000_000L

    // Most founder wallets or founder relays used at once.
    const val FOUNDER_ADDRESSES = 4

    // Whether this build runs the embedded test network.
    val isTest: Boolean
        get() = false

    // The embedded test network, once started.
    private var testnet: PlataTestnet? = null

    // Whether the bundled genesis was already copied out this run.
    private var copied = false

    // Starts tor off the main thread.
    private val torStarter: ExecutorService = Executors.newSingleThreadExecutor()

    // The embedded test network, started on first use. When its genesis changed
    // across the start, the earn settings are reset and the seat directory is
    // cleared. Null off the test build or when the node fails to start.
    @Synchronized
    fun testnet(c: Context): PlataTestnet? {
        if (!isTest) return null
        testnet?.let { return it }
        // The record's contents, captured before the node can rewrite it.
        val record = File(c.filesDir, "testnet/genesis.json")
        // Read before the start so the comparison below sees the genesis as it was before the node
        // could rewrite it. Null when no record existed yet, as on a first start, and then nothing
        // is reset.
        val before = record.takeIf { it.exists() }?.readText()
        // A failed start leaves the cache null, so the next call tries to start the node again.
        testnet = runCatching { PlataTestnet.start(File(c.filesDir, "testnet").path) }.getOrNull()
        val built = testnet
        // The reset runs only when a previous record existed and its text changed across the
        // start.
        if (built != null && before != null && before != record.readText()) {
            Earn.save(c, Earn.settings(c).copy(on = false))
            Earn.seatDir(c).deleteRecursively()
        }
        return testnet
    }

    // The genesis on disk: the test network's record, an exported local network,
    // or the genesis bundled in the assets, copied out once per run.
    @Synchronized
    fun genesis(c: Context): File {
        testnet(c)?.let { return File(it.genesisPath) }
        Admin.localNetwork(c)?.let { return it.first }
        val out = File(c.filesDir, "genesis.json")
        if (!copied) {
            // Set before the copy, so a missing asset is not retried this run and the absent file
            // is returned as is.
            copied = true
            try {
                val genesis = c.assets.open("network/genesis.json").use { input -> input.readBytes() }
                out.writeBytes(genesis)
                // A bundled genesis for another network clears what the old one left.
                networkId(genesis.toString(Charsets.UTF_8))?.let { forgetOtherNetwork(c, it) }
            } catch (_: IOException) {
                // No asset: the file stays absent.
            }
        }
        return out
    }

    // Clears what the previously recorded network left behind when [id] differs:
    // learned meeting points, part of the ask state and the old network's seat
    // files. Without a recorded id the signing records are kept.
    fun forgetOtherNetwork(c: Context, id: String) {
        val file = File(c.filesDir, NETWORK_MARKER)
        // An unreadable or missing file counts as no recorded id.
        val known = runCatching { file.readText().trim() }.getOrNull()
        if (known == id) return
        learnedFile(c).delete()
        AskFile.write(c.filesDir, AskFile.read(c.filesDir).copy(asked = emptyList(), keptAtMs = null))
        val seat = Earn.seatDir(c)
        if (seat.isDirectory) {
            // With no recorded id, the signing records survive while the other old-network seat
            // files are deleted.
            val names = if (known == null) {
                OLD_NETWORK_SEAT_FILES - SIGNING_RECORDS
            } else {
                OLD_NETWORK_SEAT_FILES
            }
            for (name in names) File(seat, name).delete()
            File(seat, "release").deleteRecursively()
        }
        // Written only after clearing. If this write fails, the next call with the same id clears
        // again.
        runCatching { file.writeText(id) }
    }

    // Whether any network is configured: the test network, an exported local
    // network, or a bundled genesis.
    fun hasNetwork(c: Context): Boolean {
        if (isTest || Admin.localNetwork(c) != null) return true
        return try {
            c.assets.open("network/genesis.json").close()
            true
        } catch (_: IOException) {
            false
        }
    }

    // The bundled launch plan copied out to the files directory, or null when a
    // network is already configured or none is bundled.
    fun launchPlan(c: Context): File? {
        if (isTest || hasNetwork(c)) return null
        val out = File(c.filesDir, "launch.json")
        return try {
            c.assets.open("network/launch.json").use { src ->
                out.outputStream().use { dst -> src.copyTo(dst) }
            }
            out
        } catch (_: IOException) {
            null
        }
    }

    // Where this wallet's founding code is kept.
    fun founderCodeFile(c: Context): File = File(c.filesDir, "founder-code.txt")

    // The relay meeting points bundled in `network/relays.txt`, one per line.
    private fun builtIn(c: Context): List<String> =
        try {
            c.assets.open("network/relays.txt").bufferedReader().readLines()
                .map { it.trim() }.filter { it.isNotEmpty() }
        } catch (_: IOException) {
            emptyList()
        }

    // Meeting points the network has since taught this phone, one per line.
    fun learnedFile(c: Context): File = File(c.filesDir, "meeting-points.txt")
    private fun learned(c: Context): List<String> =
        try {
            learnedFile(c).readLines().map { it.trim() }.filter { it.isNotEmpty() }
        } catch (_: IOException) {
            emptyList()
        }

    // A founder relay known to answer; tried before the others.
    @Volatile var founderGood: String? = null

    // The meeting points to dial: this phone's own point first, when its seat is
    // running, then the ordered bundled and learned points. Tor is started when
    // any of them is an onion address.
    fun relays(c: Context): List<String> {
        testnet(c)?.let { return listOf(it.relay) }
        Admin.localNetwork(c)?.let { return listOf(it.second) }
        // Called for its side effect. Copying the bundled genesis may delete the learned file of
        // another network, so it must run before learned points are read.
        genesis(c)
        val ordered = PlataTor.order(builtIn(c) + learned(c))
        if (ordered.any(PlataTor::isOnion)) startTor(c)
        // The own point goes first and is kept out of the ordering above.
        return listOfNotNull(ownPoint(Earn.seatDir(c))) + ordered
    }

    // This phone's own seat's meeting point, while its status is fresh: the unix
    // socket beside the seat or its loopback address. Null when the status is
    // stale or absent.
    fun ownPoint(seatDir: File, now: Long = System.currentTimeMillis()): String? {
        val status = File(seatDir, "status.json")
        // Freshness is measured from the file's modification time, and exactly 30000 ms already
        // counts as stale. For example, modified at 1000 and now 30999 is fresh, but now 31000 is
        // not.
        if (!status.exists() || now - status.lastModified() >= OWN_POINT_FRESH_MS) return null
        val sock = File(seatDir, "point.sock")
        // The socket wins over the address file when both exist.
        if (sock.exists()) return "unix:${sock.path}"
        // Only a loopback address is accepted. Any other contents yield null.
        return runCatching { File(seatDir, "point.addr").readText().trim() }
            .getOrNull()?.takeIf { it.startsWith("127.0.0.1:") }
    }

    // The first founder relay.
    fun founderRelay(c: Context): String? = founderRelays(c).firstOrNull()

    // The founder relays to try in order: the onion addresses among the known
    // good one, the bundled points and the anchors the seat recorded. Without
    // any onion address, only the first bundled point.
    fun founderRelays(c: Context): List<String> {
        testnet(c)?.let { return listOf(it.relay) }
        Admin.localNetwork(c)?.let { return listOf(it.second) }
        val builtIn = builtIn(c)
        val points = try {
            File(Earn.seatDir(c), FOUNDER_POINTS)
                .readLines().map { it.trim() }.filter { it.isNotEmpty() }
        } catch (_: IOException) {
            emptyList()
        }
        // The cap of four applies before filtering. For example, a non-onion good relay plus four
        // bundled onions leaves only three onions.
        val onions = founderOrder(founderGood, builtIn, points).filter(PlataTor::isOnion)
        if (onions.isNotEmpty()) startTor(c)
        // Empty when nothing is bundled.
        return if (onions.isEmpty()) builtIn.take(1) else onions
    }

    // The known good relay first, then the bundled and announced points, without
    // duplicates and at most four.
    fun founderOrder(
        good: String?, builtIn: List<String>, announced: List<String>,
    ): List<String> = listOfNotNull(good).plus(builtIn).plus(announced).distinct().take(FOUNDER_ADDRESSES)

    // Starts tor, off the main thread when called from it, and follows the network.
    private fun startTor(c: Context) {
        val path = Admin.torDir(c).path
        val start = {
            try {
                PlataTor.start(path)
            } catch (_: Throwable) {
                // Couldn't start: meeting points stay direct.
                Unit
            }
        }
        // From any other thread the start blocks the caller.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            torStarter.execute { start() }
        } else {
            start()
        }
        // Runs whether or not tor started, and on the main thread before tor has finished
        // starting.
        NetworkFollow.start(c)
    }

    // Tor's bootstrap progress, or null when it can't be read.
    fun torPercent(): Int? = try {
        PlataTor.percent()
    } catch (_: Throwable) {
        null
    }

    // Asks the connected network for its meeting points and remembers them.
    // Returns the learned points, or null when there was nobody to ask.
    fun learnMeetingPoints(c: Context): List<String>? {
        if (isTest || !hasNetwork(c)) return null
        val explorer = PlataExplorer(
            genesis(c).path, relays(c),
        )
        val listed = explorer.meetingPoints() ?: return null
        val order = PlataTor.parseMeetingPoints(listed)
        // An empty answer keeps the previously learned points but is still returned as an empty
        // list.
        if (order.isNotEmpty()) learnedFile(c).writeText(order.joinToString("\n") + "\n")
        return order
    }

    // Sends [FAUCET_UNITS] from the test network's faucet wallet to [address].
    // True once the send went out; false off the test build.
    fun faucet(c: Context, address: String): Boolean {
        val net = testnet(c) ?: return false
        val wallet = PlataWallet(net.faucetWalletPath, net.genesisPath, listOf(net.relay))
        return wallet.send(address, FAUCET_UNITS) == PlataWallet.SendResult.Sent
    }

    // Has up to [count] test founder wallets vouch for [address]. Every vouch is
    // attempted; true only when all of them went out.
    fun foundersVouch(c: Context, address: String, count: Int): Boolean {
        val net = testnet(c) ?: return false
        // The count is capped at four, and a count of zero or less gives an empty range, which
        // makes the result true.
        return (0 until minOf(count, FOUNDER_ADDRESSES)).map { i ->
            PlataWallet(net.founderWalletPath(i), net.genesisPath, listOf(net.relay))
                .vouch(address) == PlataWallet.SendResult.Sent
        }.all { it }
    }

    // The seat's file of recorded founder meeting points.
    const val FOUNDER_POINTS = "known-meeting-points.anchors"
}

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
