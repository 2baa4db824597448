package org.telnotix.wallet

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Pays nearby. The steps in order:
 *  find by service data -> connect (with retries) -> learn the frame
 *  size -> get the hello in pieces -> send the lock's answer in frames ->
 *  read the reply. Each step sends a short event to onEvent.
 */
class NearbyPayer(
    private val context: Context,
    private val onEvent: (String) -> Unit,
) {
    private var gatt: BluetoothGatt? = null

    suspend fun pay(
        tag: ByteArray,
        lock: suspend (ByteArray) -> ByteArray?,
    ): NearbyResult { return try {
        // copyOf pads a short tag with zero bytes and cuts a long one, so the marker is always 8
        // bytes and must equal the service data exactly.
        val marker = tag.copyOf(NearbyIds.ADVERTISED)

        val device = find(marker) ?: run {
            close(); return NearbyResult.Failed("not_found")
        }
        onEvent("found")

        // Connecting is tried several times.
        var opened: Opened? = null
        var why = "connect"
        for (attempt in 1..TRIES) {
            if (attempt > 1) {
                onEvent("retry:$attempt")
                // The pause grows with the attempt: 800 ms before the second try, 1200 ms before
                // the third.
                delay(400L * attempt)
            }
            val (o, w) = open(device)
            if (o != null) { opened = o; break }
            // The failed connection is released before the next try, because open overwrites gatt.
            close()
            why = w
            // An old peer: no retry is needed, so leave at once with the code "old".
            if (w == "old") break
        }
        val o = opened ?: run { close(); return NearbyResult.Failed(why) }

        onEvent("hello")
        val hello = o.hello
        val answer = lock(hello) ?: run { close(); return NearbyResult.Failed("refused") }

        // The answer goes out in frames of the frame size.
        val inbox = o.service.getCharacteristic(NearbyIds.INBOX)
        for (frame in NearbyFrames.split(answer, frameSize(o.link.mtuSize))) {
            if (!o.link.write(o.gatt, inbox, frame)) {
                close(); return NearbyResult.Failed("write:${o.link.lastStatus}")
            }
        }

        onEvent("sent")
        val answerPoint = o.service.getCharacteristic(NearbyIds.ANSWER)
        // Up to 40 polls 250 ms apart, about 10 s plus the time each read takes.
        repeat(40) {
            NearbyFrames.readAnswer(o.link.read(o.gatt, answerPoint))?.let {
                close(); return NearbyResult.Answered(it.first, it.second)
            }
            delay(250)
        }
        close(); NearbyResult.Failed("no_answer")
    } catch (e: Throwable) {
        close(); throw e
    } }

    /**
     * Connects and gets the layout plus the hello. A special case is
     * an "old peer": it has the service and the common hello, but not
     * the first piece. That is returned as its own code, "old".
     */
    private suspend fun open(device: BluetoothDevice): Pair<Opened?, String> {
        val link = Link()
        val g = device.connectGatt(context, false, link, BluetoothDevice.TRANSPORT_LE)
            ?: return null to "connect:none"
        gatt = g
        // A timeout gives null and a disconnect gives false; both fail.
        if (withTimeoutOrNull(10_000) { link.connected.await() } != true)
            return null to "connect:${link.lastStatus}"

        runCatching { g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) }
        // 517 is the largest ATT MTU Android allows. The wait result is ignored; mtuSize stays 23
        // unless the change succeeded.
        if (g.requestMtu(517)) withTimeoutOrNull(3_000) { link.mtu.await() }

        // Looks for the service up to LOOKS times, clearing the GATT cache before each;
        // the first pause is shorter than the rest.
        var service: BluetoothGattService? = null
        var forgot = false
        var seen = 0
        for (look in 1..LOOKS) {
            onEvent("looking:$look")
            // forget runs first on every pass, so the cache is always refreshed; forgot stays true
            // once any refresh succeeded.
            forgot = forget(g) || forgot
            // The first pause is 300 ms, later ones 800 ms.
            delay(if (look == 1) 300L else 800L)
            if (!link.discover(g)) return null to "service:${link.lastStatus}"
            seen = g.services.size
            service = g.getService(NearbyIds.SERVICE)
            if (service != null) break
        }
        val svc = service ?: return null to
            "service:missing:$seen:${if (forgot) "fresh" else "kept"}"

        // An old peer: the service is there, but the first hello piece is not.
        val firstPiece = svc.getCharacteristic(NearbyIds.helloPiece(0))
        if (firstPiece == null)
            return null to if (svc.getCharacteristic(NearbyIds.HELLO) != null) "old" else "service:empty"

        // The number of pieces is counted from the characteristics present, at most 8.
        var pieces = 1
        // Pieces are counted from 0 while consecutive; a gap ends the count, and at most 8 are
        // read.
        while (pieces < NearbyIds.HELLO_PIECES_MAX &&
            svc.getCharacteristic(NearbyIds.helloPiece(pieces)) != null
        ) pieces++

        val buf = ByteArrayOutputStream()
        for (i in 0 until pieces) {
            val ch = if (i == 0) firstPiece else svc.getCharacteristic(NearbyIds.helloPiece(i))
            val piece = link.read(g, ch)
                ?: return null to "hello:${i + 1}:$pieces:${link.lastStatus}"
            buf.write(piece)
            onEvent("piece:${i + 1}:$pieces")
        }
        return Opened(g, link, svc, buf.toByteArray()) to ""
    }

    private class Opened(
        val gatt: BluetoothGatt,
        val link: Link,
        val service: BluetoothGattService,
        val hello: ByteArray,
    )

    fun close() {
        /**
         * disconnect comes before close; runCatching makes repeated calls harmless.
         */
        runCatching { gatt?.disconnect(); gatt?.close() }
        gatt = null
    }

    // ---- finding by the token in the service data ----

    private suspend fun find(advertised: ByteArray): BluetoothDevice? {
        val scanner = context.getSystemService(BluetoothManager::class.java)
            ?.adapter?.bluetoothLeScanner ?: return null
        val found = CompletableDeferred<BluetoothDevice>()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val data = result.scanRecord?.getServiceData(ParcelUuid(NearbyIds.SERVICE))
                // Results can repeat; only the first complete counts. Service data is checked
                // again besides the scan filter.
                if (data != null && data.contentEquals(advertised)) found.complete(result.device)
            }
        }
        val filter = ScanFilter.Builder()
            .setServiceData(ParcelUuid(NearbyIds.SERVICE), advertised).build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, cb)
        return try {
            withTimeoutOrNull(20_000) { found.await() }
        } finally {
            // The scan stops on success, on the 20 s timeout and on cancellation.
            runCatching { scanner.stopScan(cb) }
        }
    }

    /** Drops the old snapshot of the system cache; returns true if that worked. */
    private fun forget(g: BluetoothGatt): Boolean = runCatching {
        (g.javaClass.getMethod("refresh").invoke(g) as? Boolean) ?: false
    }.getOrDefault(false)

    /**
     * GATT callbacks turned into waits: one operation at a time.
     */
    internal class Link : BluetoothGattCallback() {
        private var op: CompletableDeferred<Pair<Boolean, ByteArray?>>? = null
        val connected = CompletableDeferred<Boolean>()
        @Volatile private var discovered = CompletableDeferred<Boolean>()
        private @Volatile var gone = false
        @Volatile var lastStatus: Int = 0
        // 23 is the default BLE ATT MTU, used until a larger size is granted.
        var mtuSize = 23

        val mtu = CompletableDeferred<Int>()

        suspend fun discover(g: BluetoothGatt): Boolean {
            // discovered is replaced before checking gone: a disconnect before this returns false
            // here, one after completes d.
            val d = CompletableDeferred<Boolean>().also { discovered = it }
            // Already disconnected: no answer will come, so there is no point waiting for the timeout.
            if (gone) return false
            if (!g.discoverServices()) { lastStatus = -1; return false }
            return withTimeoutOrNull(10_000) { d.await() } == true
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // lastStatus keeps only failure statuses; -1 means the call did not start.
            if (status != BluetoothGatt.GATT_SUCCESS) lastStatus = status
            if (newState == BluetoothProfile.STATE_CONNECTED) connected.complete(true)
            // A disconnect ends every wait, so none waits for its timeout.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gone = true
                connected.complete(false)
                discovered.complete(false)
                // A disconnect fails the pending read or write at once.
                op?.complete(false to null)
            }
        }
        override fun onMtuChanged(gatt: BluetoothGatt, size: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) mtuSize = size
            // The wait ends whatever the status, so open never stalls on a refused MTU.
            mtu.complete(size)
        }
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) lastStatus = status
            discovered.complete(status == BluetoothGatt.GATT_SUCCESS)
        }
        @Deprecated("Android 12 and older")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) lastStatus = status
            op?.complete((status == BluetoothGatt.GATT_SUCCESS) to ch.value)
        }
        override fun onCharacteristicRead(
            gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray, status: Int,
        ) {
            if (status != BluetoothGatt.GATT_SUCCESS) lastStatus = status
            op?.complete((status == BluetoothGatt.GATT_SUCCESS) to value)
        }
        override fun onCharacteristicWrite(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) lastStatus = status
            op?.complete((status == BluetoothGatt.GATT_SUCCESS) to null)
        }

        suspend fun read(g: BluetoothGatt, ch: BluetoothGattCharacteristic?): ByteArray? {
            if (ch == null) return null
            // op is set before the read starts so a fast callback finds it; only one operation may
            // run at a time, since a new one replaces op.
            val d = CompletableDeferred<Pair<Boolean, ByteArray?>>().also { op = it }
            if (!g.readCharacteristic(ch)) { lastStatus = -1; return null }
            // A timeout returns null without changing lastStatus.
            val (ok, v) = withTimeoutOrNull(10_000) { d.await() } ?: return null
            return if (ok) v else null
        }

        suspend fun write(
            g: BluetoothGatt, ch: BluetoothGattCharacteristic?, value: ByteArray,
        ): Boolean {
            if (ch == null) return false
            // op is set before the write starts, as in read; a still-pending earlier operation is
            // no longer completed.
            val d = CompletableDeferred<Pair<Boolean, ByteArray?>>().also { op = it }
            val started = if (Build.VERSION.SDK_INT >= 33) {
                // On SDK 33+ the call returns a status code, 0 meaning it started.
                g.writeCharacteristic(ch, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == 0
            } else {
                @Suppress("DEPRECATION") run {
                    ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    ch.value = value
                    g.writeCharacteristic(ch)
                }
            }
            if (!started) { lastStatus = -1; return false }
            val result = withTimeoutOrNull(10_000) { d.await() }
            // A timeout counts as a failed write.
            return result?.first == true
        }
    }

    private companion object {
        /** How many times to try connecting. */
        const val TRIES = 3
        /** How many times to look for the service after connecting. */
        const val LOOKS = 3
    }
}
