package org.telnotix

import com.sun.jna.Pointer

/** The number of core units in one phone. */
const val UNITS_PER_PHONE: Long = 1_000_000L

/**
 * Takes ownership of a core string: reads it, then returns the buffer
 * to the core's allocator. A NULL pointer means "no value".
 */
internal fun take(lib: PlataLib, p: Pointer?): String? {
    // NULL from the core carries no buffer, so there is nothing to free.
    if (p == null) return null
    return try {
        p.getString(0, "UTF-8")
    } finally {
        // Frees the buffer even if decoding throws; p must not be used after this.
        lib.plata_free_string(p)
    }
}

/** The same as [take], called on the library. */
@JvmName("takeFrom")
internal fun PlataLib.take(p: Pointer?): String? = take(this, p)

/** `n` random words from the core; null if it fails. */
fun randomWords(n: Int): String? =
    take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_random_words(n))

/**
 * The last network failure the core recorded, in plain words; null
 * when there is none.
 */
fun lastNetworkError(): String? = lastNetworkErrorRaw()?.let {
    plainNetworkReason(it)
}

/** The raw core banner — for the log, never for a person. */
fun lastNetworkErrorRaw(): String? =
    take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_last_error())

/**
 * The core's raw failure phrases name internals a person cannot
 * act on. This turns the recognised cases into sentences; anything
 * else goes out with the machine addresses scrubbed.
 */
fun plainNetworkReason(raw: String): String {
    val lower = raw.lowercase()
    val localTarget = Regex("127\\.0\\.0\\.1|localhost|\\[::1]")
        .containsMatchIn(lower)
    // The first matching case wins. The loopback refusal must come before the general refusal, and
    // onion failures before timeouts, so a timeout on an onion reads as "could not be found".
    return when {
        // The phone talking to ITS OWN loopback: the network is
        // simply not running.
        "connection refused" in lower && localTarget ->
            "the network on this phone is not running yet"
        "connection refused" in lower ->
            "the meeting point did not accept the connection (it may be off)"
        "tor is not started" in lower ->
            "the private connection is still starting"
        "tor stopped" in lower || "tor did not answer" in lower ->
            "the private connection stopped; it starts again by itself"
        "onion service" in lower || "hidden service circuit" in lower ||
            "descriptor" in lower ->
            "the meeting point could not be found through the " +
                "private connection (it may be off, or its address " +
                "is still being published)"
        "timed out" in lower || "timeout" in lower ->
            "the meeting point took too long to answer"
        "not enough seats answered" in lower ->
            "not enough partners answered yet"
        "no seat answered" in lower -> "no partner answered yet"
        else -> raw
            // Scrub machine addresses; a person cannot act on them.
            .replace(Regex("\\S*\\.onion(:\\d+)?", RegexOption.IGNORE_CASE),
                "the meeting point")
            .replace(Regex("^tor:\\s*"), "")
            .replace(Regex("\\[?[0-9a-f:.]*[0-9a-f]\\]?:\\d{2,5}",
                RegexOption.IGNORE_CASE), "the meeting point")
            .replace(Regex("\\s*\\(os error \\d+\\)"), "")
    }
}

/** Tells the core which file to write its crash reports to. */
fun reportCoreCrashesTo(path: String) {
    PlataLib.INSTANCE.plata_set_crash_file(path)
}
