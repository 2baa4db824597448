package org.telnotix.wallet

import java.util.UUID

/** UUIDs of the service and its characteristics, plus the size limits. */
object NearbyIds {
    /** The service UUID. */
    val SERVICE: UUID = UUID.fromString("7a3b5c1e-9d42-4f6a-8b1c-2e5d7f903a61")

    /** The UUID of the hello piece with number index. */
    fun helloPiece(index: Int): UUID = UUID.fromString("7a3b5c1e-9d42-4f6a-8b1c-2e5d7f903a7$index")

    /**
     * HELLO, INBOX and ANSWER share the SERVICE prefix and differ only in the final digits.
     */
    val HELLO: UUID = UUID.fromString("7a3b5c1e-9d42-4f6a-8b1c-2e5d7f903a62")

    const val ADVERTISED = 8
    val INBOX: UUID = UUID.fromString("7a3b5c1e-9d42-4f6a-8b1c-2e5d7f903a63")

    /** The size of one hello piece in bytes. */
    const val HELLO_PIECE = 244
    /** The largest number of hello pieces. */
    const val HELLO_PIECES_MAX = 8

    val ANSWER: UUID = UUID.fromString("7a3b5c1e-9d42-4f6a-8b1c-2e5d7f903a64")

    /**
     * Same 500 upper bound that frameSize applies to a frame.
     */
    const val VALUE_MAX = 500

    const val ASKED_ID = 0xFFFF
}
