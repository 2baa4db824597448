package org.telnotix

import com.sun.jna.Pointer

/**
 * A running node. Always [stop] (or close) when done.
 */
class PlataNode private constructor(private var handle: Pointer?) : AutoCloseable {

    /** Current status as JSON, or null once stopped. */
    @Synchronized
    fun statusJson(): String? = handle?.let { PlataLib.INSTANCE.take(PlataLib.INSTANCE.plata_status(it)) }

    /** Sets whether this node is available. */
    @Synchronized
    fun setAvailable(available: Boolean) {
        // The native side takes a flag as 1 or 0, not a Boolean.
        handle?.let { PlataLib.INSTANCE.plata_set_available(it, if (available) 1 else 0) }
    }

    /** Whether this node is a meeting point. */
    @Synchronized
    fun isMeetingPoint(): Boolean =
        handle?.let { PlataLib.INSTANCE.plata_is_meeting_point(it) == 1 } ?: false

    /**
     * Every method locks on this node, so stop cannot free the handle while a status or flag call
     * is still using it.
     */
    @Synchronized
    fun stop() {
        handle?.let { PlataLib.INSTANCE.plata_stop(it) }
        // After this, stop is a no-op, statusJson returns null and isMeetingPoint returns false.
        handle = null
    }

    /**
     * Lets use {} stop the node.
     */
    override fun close() = stop()

    companion object {
        /**
         * Start a node in [directory], seeding it with [relays]. Returns null
         * (error in [PlataLib.plata_last_error]) on failure.
         */
        fun start(directory: String, relays: List<String>): PlataNode? {
            // An empty relay list is passed as an empty string.
            val ptr = PlataLib.INSTANCE
                .plata_start(directory, relays.joinToString(","))
                ?: return null
            return PlataNode(ptr)
        }

        /** Install checkpoint [text] into [directory]; true on success. */
        fun useCheckpoint(directory: String, text: String): Boolean =
            PlataLib.INSTANCE.plata_use_checkpoint(directory, text) == 1

        /** The checkpoint text for [directory], or null. */
        fun checkpointText(directory: String): String? =
            PlataLib.INSTANCE.take(PlataLib.INSTANCE.plata_checkpoint_text(directory))
    }
}
