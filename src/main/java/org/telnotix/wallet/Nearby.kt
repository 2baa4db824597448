package org.telnotix.wallet

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build

/** The asked amount: "PL" and 8 bytes big-endian. */
fun askedBytes(units: Long): ByteArray {
    val a = ByteArray(10)
    a[0] = 'P'.code.toByte(); a[1] = 'L'.code.toByte()
    // Byte 2+i holds bits 63-8i down to 56-8i, so 300 gives bytes 00 00 00 00 00 00 01 2C.
    for (i in 0 until 8) { a[2 + i] = (units ushr (56 - 8 * i)).toByte() }
    return a
}

/** Parses the asked amount. null if the format is wrong or the amount is not positive. */
fun askedFrom(b: ByteArray?): Long? {
    if (b == null || b.size != 10) return null
    if (b[0] != 'P'.code.toByte() || b[1] != 'L'.code.toByte()) return null
    var v = 0L
    // Values with the top bit set come out negative and are rejected below.
    for (i in 2 until 10) v = (v shl 8) or (b[i].toLong() and 255)
    return if (v > 0) v else null
}

fun hexBytes(s: String): ByteArray {
    val a = ByteArray(s.length / 2)
    // An odd trailing character is ignored, and non-hex pairs throw NumberFormatException.
    for (i in a.indices) a[i] = s.substring(2 * i, 2 * i + 2).toInt(16).toByte()
    return a
}

/**
 * Masking stops negative bytes from sign-extending, so -1 prints as ff.
 */
fun bytesHex(b: ByteArray): String = b.joinToString("") { "%02x".format(it.toInt() and 255) }

/** Cuts hello into pieces of HELLO_PIECE. More than HELLO_PIECES_MAX pieces is an error. */
fun helloPieces(hello: ByteArray): List<ByteArray> {
    // Ceiling division. Empty input gives 0 and fails the check, and 500 bytes give 3 pieces.
    val n = (hello.size + NearbyIds.HELLO_PIECE - 1) / NearbyIds.HELLO_PIECE
    require(n in 1..NearbyIds.HELLO_PIECES_MAX) { "hello too long" }
    return (0 until n).map { i ->
        hello.copyOfRange(i * NearbyIds.HELLO_PIECE, minOf(hello.size, (i + 1) * NearbyIds.HELLO_PIECE))
    }
}

/** How much of a frame fits at the given MTU (minus the 3-byte ATT header). */
fun frameSize(mtu: Int): Int = (mtu - 3).coerceIn(20, NearbyIds.VALUE_MAX)

/** Whether Bluetooth is on. null when there is no adapter at all. */
fun bluetoothState(c: Context): Boolean? {
    val adapter = c.getSystemService(BluetoothManager::class.java)?.adapter ?: return null
    return adapter.isEnabled
}

/** Which permissions to ask for: on 12+ the three BLUETOOTH ones, below that location. */
fun nearbyPermissions(): Array<String> = if (Build.VERSION.SDK_INT >= 31) {
    arrayOf(
        android.Manifest.permission.BLUETOOTH_SCAN,
        android.Manifest.permission.BLUETOOTH_CONNECT,
        android.Manifest.permission.BLUETOOTH_ADVERTISE,
    )
} else arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)
