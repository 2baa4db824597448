package org.telnotix

import com.sun.jna.Pointer
import java.io.File
import org.json.JSONArray
import org.json.JSONException

/**
 * Creating and running a chain's bootstrap node through the native `plata_bootstrap_*` entry points.
 *
 * The node listens on [PORT].
 */
class PlataBootstrap private constructor(private var handle: Pointer?) : AutoCloseable {

    /** The local address this bootstrap node is reached at. */
    val relay: String = "127.0.0.1:$PORT"

    /** This node's onion address for [directory], or null once the node has been stopped. */
    @Synchronized
    fun hostOnion(directory: String): String? {
        // A null handle means the node was stopped, so the native side is never given a dropped
        // pointer.
        val h = handle ?: return null
        return take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_bootstrap_host_onion(h, directory))
    }

    /** Stop the node and drop its handle. */
    @Synchronized
    fun stop() {
        // Calling this twice is harmless because the second call finds a null handle. Being
        // synchronized, it cannot run while hostOnion is using the handle.
        handle?.let { PlataLib.INSTANCE.plata_bootstrap_stop(it) }
        handle = null
    }

    /**
     * A `use { }` block stops the node on exit.
     */
    override fun close() = stop()

    companion object {
        // This is the port for both `relay` and `start`; `start` passes it as a Short, and 7700
        // fits.
        const val PORT = 7700

        const val SEATS = 4

        // This is the outcome of `create`, mapped from the native status code.
        sealed class Created {
            object Done : Created()
            object AlreadyThere : Created()
            object BadPlan : Created()
            object Failed : Created()
        }

        /** Whether this directory already holds a `genesis.json`. */
        fun exists(directory: String): Boolean = File(directory, "genesis.json").exists()

        /** Adopt the plan and create the chain's material in [directory]. */
        fun create(directory: String, planJson: String): Created = when (PlataLib.INSTANCE.plata_bootstrap_create(directory, planJson)) {
            // Codes 0–2 are named here; any other code, negative ones included, becomes Failed.
            0 -> Created.Done
            1 -> Created.BadPlan
            2 -> Created.AlreadyThere
            else -> Created.Failed
        }

        /** Bring the node up on [PORT]; `null` when the native side could not start it. */
        fun start(directory: String): PlataBootstrap? =
            PlataLib.INSTANCE.plata_bootstrap_start(directory, PORT.toShort())?.let { PlataBootstrap(it) }

        fun seats(directory: String): String? = take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_bootstrap_seats(directory))

        /** The join requests that have arrived for this directory. */
        fun joinRequests(directory: String): String? =
            take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_join_requests(directory))

        // This is true only when the native status is 0.
        fun removeJoinRequest(directory: String, address: String): Boolean =
            PlataLib.INSTANCE.plata_remove_join_request(directory, address) == 0

        /** Mark the seat at [index] as retired. False when the native side reports a failure. */
        fun markRetired(directory: String, index: Int): Boolean =
            PlataLib.INSTANCE.plata_bootstrap_mark_retired(directory, index) == 0

        /** A JSON backup of the directory's material that [restore] can read back, or null on failure. */
        fun backup(directory: String): String? =
            take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_bootstrap_backup(directory))

        /** Rebuild a directory from a [backup] blob; returns the native status code (0 on success). */
        fun restore(directory: String, json: String): Int =
            PlataLib.INSTANCE.plata_bootstrap_restore(directory, json)

        /** The directory's tor subdirectory. */
        fun torDir(directory: String): File = File(directory, "tor")

        /** This directory's onion address, or null when it cannot be read. */
        fun onion(directory: String): String? =
            take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_bootstrap_onion(directory))

        /**
         * Hand the suggested meeting points to the native side and return the list it keeps, or null when it
         * gives no answer.
         */
        @Throws(JSONException::class)
        fun setMeetingPoints(directory: String, addresses: List<String>): List<String>? {
            // The addresses go over as a JSON array of strings, e.g. ["a","b"].
            val input = JSONArray(addresses).toString()
            val out = take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_bootstrap_set_meeting_points(directory, input)) ?: return null
            // Malformed native output throws JSONException to the caller rather than returning
            // null.
            val arr = JSONArray(out)
            return (0 until arr.length()).map { arr.getString(it) }
        }
    }
}
