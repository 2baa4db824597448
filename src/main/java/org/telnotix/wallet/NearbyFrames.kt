package org.telnotix.wallet

import java.io.ByteArrayOutputStream

/**
 * How a message is cut into pieces and put back together. Each piece
 * carries its own number and how many there are in all.
 */
object NearbyFrames {
    /** The piece header: number:ushort big-endian, count:ushort big-endian. */
    const val HEADER = 4

    /** Cuts a message into pieces of frameSize (as much as fits). There is always at least one piece. */
    fun split(data: ByteArray, frame: Int): List<ByteArray> {
        // Room never drops below 16, so a frame under 20 bytes gets overfilled. Frame 244 gives
        // room 240.
        val room = (frame - HEADER).coerceAtLeast(16)
        // Ceiling division. Empty data still yields one header-only frame, and 500 bytes at room
        // 240 yield 3.
        val count = maxOf(1, (data.size + room - 1) / room)
        // Index and count must fit the unsigned 16-bit header fields.
        require(count <= 0xFFFF) { "too large" }
        return (0 until count).map { i ->
            val body = data.copyOfRange(i * room, minOf(data.size, (i + 1) * room))
            byteArrayOf(
                (i shr 8).toByte(), i.toByte(), (count shr 8).toByte(), count.toByte(),
            ) + body
        }
    }

    /** An answer: "ok:" or "no:" followed by text. */
    fun answer(ok: Boolean, detail: String): ByteArray =
        ((if (ok) "ok:" else "no:") + detail).toByteArray()

    /** Parses an answer. null if it is not an answer. */
    fun readAnswer(b: ByteArray?): Pair<Boolean, String>? {
        val s = b?.toString(Charsets.UTF_8) ?: return null
        return when {
            s.startsWith("ok:") -> true to s.substring(3)
            s.startsWith("no:") -> false to s.substring(3)
            else -> null
        }
    }

    /** Puts pieces together into a message. add returns it once all have arrived, else null. */
    class Assembler(private val max: Int = 64 * 1024) {
        private val parts = HashMap<Int, ByteArray>()
        private var count = -1
        private var size = 0
        fun add(frame: ByteArray): ByteArray? {
            if (frame.size < HEADER) return null
            val number = ((frame[0].toInt() and 255) shl 8) or (frame[1].toInt() and 255)
            val total = ((frame[2].toInt() and 255) shl 8) or (frame[3].toInt() and 255)
            // Reject a zero count and numbers outside it.
            if (total == 0 || number >= total) return null
            // A different piece count or a repeated piece zero means a new message has begun.
            if (count != total || (number == 0 && parts.containsKey(0))) {
                parts.clear()
                count = total
                size = 0
            }
            val body = frame.copyOfRange(HEADER, frame.size)
            // A repeated number replaces its body but is not counted in size again.
            if (parts.put(number, body) == null) size += body.size
            // Past max the partial message is dropped and assembly starts over.
            if (size > max) { parts.clear(); count = -1; size = 0; return null }
            if (parts.size < count) return null
            val out = ByteArrayOutputStream(size)
            for (i in 0 until count) out.write(parts[i] ?: return null)
            // Reset so the next frame begins a new message.
            parts.clear(); count = -1; size = 0
            return out.toByteArray()
        }
    }
}
