package org.telnotix

import java.util.Locale

/**
 * $PLATA address check: bech32m with the human part `plata`, 64 characters in all, every data character in the
 * bech32 alphabet, a valid bech32m checksum, and zero padding bits in the last data character.
 *
 * Either all-lowercase or all-uppercase input is accepted; mixed case is rejected.
 */
object Address {
    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private const val BECH32M = 0x2bc830a3

    /**
     * Standard bech32 checksum step over 5-bit values; the state stays within 30 bits, and each
     * step feeds the top 5 bits back in through the generator.
     */
    private fun polymod(values: List<Int>): Int {
        val generator = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)
        var chk = 1
        for (value in values) {
            val top = chk ushr 25
            chk = ((chk and 0x1ffffff) shl 5) xor value
            for (j in 0 until 5) if ((top ushr j) and 1 == 1) chk = chk xor generator[j]
        }
        return chk
    }

    fun isValid(text: String): Boolean {
        // A mixed-case string is not a valid encoding; a single-case one is checked in lowercase.
        val trimmed = text.trim()
        if (trimmed != trimmed.lowercase(Locale.ROOT) && trimmed != trimmed.uppercase(Locale.ROOT)) return false
        val value = trimmed.lowercase(Locale.ROOT)
        // 64 = "plata1" (6) plus 58 data characters: 52 payload and 6 checksum.
        if (value.length != 64 || !value.startsWith("plata1")) return false
        val data = value.substring(6).map { CHARSET.indexOf(it) }
        if (data.any { it < 0 }) return false
        val human = "plata"
        // The checksum also covers the human part, expanded to each character's high bits, a zero,
        // then each character's low five bits.
        val expanded = human.map { it.code shr 5 } + 0 + human.map { it.code and 31 }
        if (polymod(expanded + data) != BECH32M) return false
        // The last data character (before the six checksum characters) carries four padding bits, which must be zero.
        val padding = data[51] and 0xF
        return padding == 0
    }
}
