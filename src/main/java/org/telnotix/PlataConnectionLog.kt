package org.telnotix

/**
 * The native connection log. Every call is best-effort: a failure on the native side is swallowed.
 */
object PlataConnectionLog {
    /** Tell the native side which file to keep the log in. */
    fun keepIn(path: String) {
        // Catching Throwable swallows errors as well as exceptions, so a native failure never
        // reaches the caller.
        try {
            PlataLib.INSTANCE.plata_connection_log_file(path)
        } catch (_: Throwable) {
            // Best-effort: the caller carries on without a log.
        }
    }

    /** Add one note of the given kind to the log. */
    fun note(kind: String, text: String) {
        try {
            PlataLib.INSTANCE.plata_connection_note(kind, text)
        } catch (_: Throwable) {
            // A lost note is not an error for the caller.
        }
    }

    /** The log as JSON, or null when it cannot be read. */
    fun json(): String? = try {
        // Any failure here gives the same null as an unreadable log.
        take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_connection_log())
    } catch (_: Throwable) {
        null
    }
}
