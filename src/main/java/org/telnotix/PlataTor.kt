package org.telnotix

import org.json.JSONObject

/**
 * Tor engine control and status, and ordering of relay addresses.
 */
object PlataTor {
    /** Loads `libtor` if it is bundled, then starts the engine in [directory]. */
    fun start(directory: String): Boolean {
        // A failed load is ignored; only the return code of plata_tor_start decides the result.
        runCatching { System.loadLibrary("tor") }
        // Only 0 counts as started; any other code gives false.
        return PlataLib.INSTANCE.plata_tor_start(directory) == 0
    }

    /** Bootstrap progress, or null while the engine has not started. */
    fun percent(): Int? =
        try {
            // A null status becomes "{}", so "started" reads false and the result is null;
            // malformed JSON throws and also gives null.
            val v = JSONObject(take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_tor_status()) ?: "{}")
            if (v.optBoolean("started")) v.optInt("percent") else null
        } catch (e: Exception) {
            // Any failure reads the same as "not started".
            null
        }

    /** Asks the engine to rehost. */
    fun rehost(): Unit {
        // Failures of the native call are swallowed, so callers get no error.
        runCatching { PlataLib.INSTANCE.plata_tor_rehost() }
    }

    /** Tells the engine that the network changed. */
    fun networkChanged(): Unit {
        runCatching { PlataLib.INSTANCE.plata_tor_network_changed() }
    }

    /** How many times the engine reconnected after a network change. (count, secs ago). */
    fun networkReconnects(): Pair<Int, Long?> {
        return try {
            val v = JSONObject(take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_tor_status()) ?: "{}")
            // isNull is true for a missing key and for JSON null; optLong alone would give 0
            // there, which would read as "just now".
            val last = if (v.isNull("last_network_reconnect_secs")) null
                       else v.optLong("last_network_reconnect_secs")
            v.optInt("network_reconnects") to last
        } catch (e: Exception) {
            0 to null
        }
    }

    /** How many times the engine restarted itself. (count, secs ago). */
    fun autoRestarts(): Pair<Int, Long?> {
        return try {
            val v = JSONObject(take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_tor_status()) ?: "{}")
            val last = if (v.isNull("last_auto_restart_secs")) null
                       else v.optLong("last_auto_restart_secs")
            v.optInt("auto_restarts") to last
        } catch (e: Exception) {
            0 to null
        }
    }

    /** Whether the engine reports that it needs a new process. */
    fun needsNewProcess(): Boolean =
        runCatching {
            val v = JSONObject(take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_tor_status()) ?: "{}")
            // A missing status or key gives false.
            v.optBoolean("needs_new_process")
        }.getOrDefault(false)

    /**
     * The result of probing our own reachable address.
     * `null` while the status has no self-test.
     */
    data class SelfTest(
        val ok: Boolean,
        val secsAgo: Long,
        val millis: Long,
        val fails: Int,
    )

    fun selfTest(): SelfTest? =
        try {
            val v = JSONObject(take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_tor_status()) ?: "{}")
            // This return leaves selfTest with null, so a status without "self_test" is not an
            // error.
            val s = v.optJSONObject("self_test") ?: return null
            SelfTest(
                ok = s.optBoolean("ok"),
                secsAgo = s.optLong("secs_ago"),
                millis = s.optLong("millis"),
                fails = s.optInt("fails"),
            )
        } catch (e: Exception) {
            null
        }

    /** How many times it has rehosted. */
    fun rehosts(): Int =
        try {
            JSONObject(take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_tor_status()) ?: "{}").optInt("rehosts")
        } catch (e: Exception) {
            0
        }

    /** Bytes read plus bytes written. */
    fun traffic(): Long? =
        runCatching {
            val v = JSONObject(take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_tor_status()) ?: "{}")
            // Because runCatching is inline, this returns null from traffic itself. A missing
            // "read" or "written" counts as 0, e.g. read 1500 and written 500 give 2000.
            val t = v.optJSONObject("traffic") ?: return null
            t.optLong("read") + t.optLong("written")
        }.getOrNull()

    /** A service listed in the engine status. */
    data class Service(val name: String, val running: Boolean, val state: String, val problem: String?)

    fun services(): List<Service> =
        try {
            val v = JSONObject(take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_tor_status()) ?: "{}")
            val a = v.optJSONArray("services") ?: return emptyList()
            (0 until a.length()).map {
                // One element that is not an object throws and empties the whole list.
                val o = a.getJSONObject(it)
                Service(o.optString("name"), o.optBoolean("running"), o.optString("state"),
                    if (o.isNull("problem")) null else o.optString("problem"))
            }
        } catch (e: Exception) {
            emptyList()
        }

    /** The status detail, or null when it is missing or blank. */
    fun detail(): String? =
        try {
            val v = JSONObject(take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_tor_status()) ?: "{}")
            // A blank detail, such as "  ", is treated like a missing one.
            if (v.isNull("detail")) null else v.optString("detail").ifBlank { null }
        } catch (e: Exception) {
            null
        }

    /** Forces a fresh boot. */
    fun restart(directory: String): Boolean =
        PlataLib.INSTANCE.plata_tor_restart(directory) == 0

    /** Probes [address]; true when the native probe returns 0. */
    fun probe(address: String, timeoutSecs: Int): Boolean =
        PlataLib.INSTANCE.plata_probe(address.trim(), timeoutSecs) == 0

    /** The address without its port. */
    private fun host(a: String) = a.substringBeforeLast(':')

    /**
     * The host is the part before the last colon: " abc.onion:9050" gives "abc.onion".
     */
    fun isOnion(a: String) = host(a.trim()).endsWith(".onion")

    /**
     * With a port, "[::1]:9050" gives "[::1]" and matches; "localhost:80" gives "localhost".
     */
    fun isLocal(a: String) = host(a.trim()) in setOf("127.0.0.1", "localhost", "[::1]")

    /**
     * Keeps only onion and loopback addresses, without duplicates,
     * with loopback addresses first.
     */
    fun order(list: List<String>): List<String> =
        list.map { it.trim() }
            .filter { isOnion(it) || isLocal(it) }
            .distinct()
            .sortedBy { if (isLocal(it)) 0 else 1 }

    /**
     * All addresses of the meeting points in [json], without duplicates;
     * empty if the input cannot be parsed.
     */
    fun parseMeetingPoints(json: String): List<String> =
        try {
            // A missing key or wrong type anywhere throws, so the result is empty rather than
            // partial. distinct keeps the first occurrence, and addresses are neither trimmed nor
            // filtered here.
            val points = JSONObject(json).getJSONArray("meeting_points")
            (0 until points.length()).flatMap { i ->
                val addrs = points.getJSONObject(i).getJSONArray("addresses")
                (0 until addrs.length()).map { j -> addrs.getString(j) }
            }.distinct()
        } catch (e: Exception) {
            emptyList()
        }

}
