// Stands in for the Bluetooth LE air between phones, which Robolectric's stock Bluetooth shadows do
// not carry: they record calls but link no client to any server. Here the air is a folder the
// phones share ($PLATA_NET/air, else a folder of this sandbox's own). An advertiser files its
// advertisement there (refreshed while it lasts), scanners hand the live ones to running scans, and
// a GATT client's connect/read/write/disconnect are request files in the serving phone's mailbox,
// answered by that phone's GattServer callback through sendResponse. Registered for every test and
// for the launcher in src/test/resources/robolectric.properties (shadows=).
package org.telnotix.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Filter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothGattServer
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import org.robolectric.shadows.ShadowBluetoothLeScanner

/** This phone's side of the air: its address, its open servers, running scans and advertisements. */
object Air {
    private val dir = System.getenv("PLATA_NET")?.takeIf { it.isNotEmpty() }?.let { File(it, "air") }
        ?: Files.createTempDirectory("plata-air").toFile()
    /** A random (private) address per phone, as BLE advertisers use. */
    val address = ByteArray(6).also(java.util.Random()::nextBytes).also { it[0] = (it[0].toInt() or 0xC0).toByte() }.joinToString(":") { "%02X".format(it) }
    private val mailbox get() = File(dir, address.replace(':', '-'))
    private val ads = File(dir, "adv")
    val servers = CopyOnWriteArrayList<BluetoothGattServer>()
    val scans = ConcurrentHashMap<ScanCallback, List<ScanFilter>>()
    private val advertised = ConcurrentHashMap<AdvertiseCallback, File>()
    /** requestId given to a server callback -> (client address, request name) for its sendResponse. */
    val asked = ConcurrentHashMap<Int, Pair<String, String>>()
    private val ids = AtomicInteger()
    private var worker: Thread? = null
    private val main get() = Handler(Looper.getMainLooper())
    private val adapter get() = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter

    private fun put(folder: File, name: String, bytes: ByteArray) {
        folder.mkdirs()
        val tmp = File(folder, ".$name").apply { writeBytes(bytes) }
        tmp.renameTo(File(folder, name))
    }
    fun hex(b: ByteArray?) = b?.joinToString("") { "%02x".format(it) }.orEmpty()
    fun bytes(h: String) = ByteArray(h.length / 2) { h.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    /** A request to the phone at [peer]; its answer lines (status first), or null after 5 s without one. */
    fun ask(peer: String, vararg parts: Any, wait: Boolean = true): List<String>? {
        val name = "%s-%08d".format(address.replace(":", ""), ids.incrementAndGet())
        put(File(dir, peer.replace(':', '-')), "req-$name", (listOf(name, address) + parts).joinToString("\n").toByteArray())
        if (!wait) return null
        val res = File(mailbox, "res-$name")
        repeat(250) {
            if (res.exists()) return res.readText().split("\n").also { res.delete() }
            Thread.sleep(20)
        }
        return null
    }

    fun answer(client: String, name: String, status: Int, value: String) =
        put(File(dir, client.replace(':', '-')), "res-$name", "$status\n$value".toByteArray())

    /**
     * Only flags, 128-bit service data and manufacturer data are written. Service UUIDs, the
     * device name and the transmit power level set in AdvertiseData are dropped, and the scan
     * response is merged into the same record. No 31-byte limit is checked, whereas Android
     * rejects larger legacy advertisements.
     */
    fun advertise(cb: AdvertiseCallback, vararg data: AdvertiseData?) {
        val out = ByteArrayOutputStream()
        fun ad(type: Int, body: ByteArray) { out.write(body.size + 1); out.write(type); out.write(body) }
        ad(0x01, byteArrayOf(0x06))
        for (d in data.filterNotNull()) {
            for ((uuid, value) in d.serviceData) {
                val u = uuid.uuid
                ad(0x21, ByteArray(16) { i -> ((if (i < 8) u.leastSignificantBits else u.mostSignificantBits) shr (8 * (i % 8))).toByte() } + value)
            }
            val m = d.manufacturerSpecificData
            for (i in 0 until m.size()) ad(0xFF, byteArrayOf(m.keyAt(i).toByte(), (m.keyAt(i) shr 8).toByte()) + m.valueAt(i))
        }
        val file = File(ads, "${address.replace(':', '-')}_${System.identityHashCode(cb)}")
        put(ads, file.name, out.toByteArray())
        advertised[cb] = file
        wake()
    }

    fun stopAdvertising(cb: AdvertiseCallback) { advertised.remove(cb)?.delete() }

    @Synchronized fun wake() { if (worker == null) worker = thread(isDaemon = true, name = "air") { run() } }

    private fun run() {
        var turn = 0
        while (true) {
            synchronized(this) { if (servers.isEmpty() && scans.isEmpty() && advertised.isEmpty()) { worker = null; return } }
            if (turn % 25 == 0) advertised.values.forEach { it.setLastModified(System.currentTimeMillis()) }
            mailbox.listFiles { f -> f.name.startsWith("req-") }?.sortedBy { it.name }?.forEach { f ->
                val lines = runCatching { f.readText().split("\n") }.getOrNull()
                if (f.delete() && lines != null) runCatching { serve(lines) }.onFailure { it.printStackTrace() }
            }
            if (turn % 10 == 0 && scans.isNotEmpty()) seen()
            turn++
            Thread.sleep(20)
        }
    }

    /** Live advertisements (refreshed within 3 s) go to each running scan whose filters match. */
    private fun seen() {
        for (f in ads.listFiles { f -> !f.name.startsWith(".") && System.currentTimeMillis() - f.lastModified() < 3000 }.orEmpty()) {
            val peer = f.name.substringBefore('_').replace('-', ':')
            val device = adapter.getRemoteDevice(peer)
            shadowOf(device).setGattConnectionInterceptor { gatt -> Shadow.extract<ShadowAirGatt>(gatt).connectTo(peer) }
            // Every result carries a fixed RSSI of -50, whereas a real scan reports the measured
            // signal. Scan settings are not applied, and each match is delivered as
            // CALLBACK_TYPE_ALL_MATCHES.
            val result = ScanResult(device, ScanRecord.parseFromBytes(runCatching { f.readBytes() }.getOrNull() ?: continue), -50,
                SystemClock.elapsedRealtimeNanos())
            for ((cb, filters) in scans) if (filters.isEmpty() || filters.any { it.matches(result) }) main.post {
                if (scans.containsKey(cb)) cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }

    /** A client's request, to the servers open on this phone. */
    private fun serve(r: List<String>) {
        val (name, client, kind) = r
        val device = adapter.getRemoteDevice(client)
        fun callback(s: BluetoothGattServer) = Shadow.extract<ShadowBluetoothGattServer>(s).gattServerCallback
        when (kind) {
            "connect" -> if (servers.isNotEmpty()) {
                answer(client, name, 0, servers.flatMap { it.services }.joinToString("\n") { s ->
                    (listOf(s.uuid.toString()) + s.characteristics.map { "${it.uuid}/${it.properties}/${it.permissions}" }).joinToString(" ")
                })
                servers.forEach { callback(it).onConnectionStateChange(device, 0, BluetoothProfile.STATE_CONNECTED) }
            }
            "disconnect" -> servers.forEach { callback(it).onConnectionStateChange(device, 0, BluetoothProfile.STATE_DISCONNECTED) }
            "read", "write" -> {
                val server = servers.firstOrNull { it.getService(UUID.fromString(r[3]))?.getCharacteristic(UUID.fromString(r[4])) != null }
                    ?: return answer(client, name, BluetoothGatt.GATT_FAILURE, "")
                val ch = server.getService(UUID.fromString(r[3])).getCharacteristic(UUID.fromString(r[4]))
                val id = ids.incrementAndGet().also { asked[it] = client to name }
                if (kind == "read") callback(server).onCharacteristicReadRequest(device, id, r[5].toInt(), ch)
                else callback(server).onCharacteristicWriteRequest(device, id, ch, false, true, 0, bytes(r[5]))
            }
        }
    }

    /** A new phone (each test): no server, scan or advertisement is left from the last one. */
    fun reset() {
        servers.clear(); scans.clear(); asked.clear()
        advertised.keys.toList().forEach(::stopAdvertising)
    }
}

/** A phone's GATT server on the air: services are added at once, responses go back to the asking phone. */
@Implements(BluetoothGattServer::class)
class ShadowAirGattServer : ShadowBluetoothGattServer() {
    @RealObject private lateinit var real: BluetoothGattServer

    @Implementation
    override fun addService(service: BluetoothGattService): Boolean {
        super.addService(service)
        Air.servers.addIfAbsent(real)
        Air.wake()
        Handler(Looper.getMainLooper()).post { gattServerCallback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service) }
        return true
    }

    @Implementation
    override fun sendResponse(device: android.bluetooth.BluetoothDevice, requestId: Int, status: Int, offset: Int, value: ByteArray?): Boolean {
        val (client, name) = Air.asked.remove(requestId) ?: return false
        Air.answer(client, name, status, Air.hex(value))
        return true
    }

    @Implementation
    override fun close() {
        Air.servers.remove(real)
        super.close()
    }
}

/** A GATT client: the connection, reads (long ones by offset, mtu-1 bytes a piece) and writes cross the air. */
@Implements(BluetoothGatt::class)
class ShadowAirGatt : ShadowBluetoothGatt() {
    @RealObject private lateinit var real: BluetoothGatt
    @Volatile private var peer: String? = null
    @Volatile private var mtu = 23

    fun connectTo(address: String) = thread(isDaemon = true) {
        val r = Air.ask(address, "connect")
        if (r?.get(0) != "0") return@thread gattCallback.onConnectionStateChange(real, 133, BluetoothProfile.STATE_DISCONNECTED)
        for (line in r.drop(1)) {
            val parts = line.split(" ")
            val service = BluetoothGattService(UUID.fromString(parts[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            for (c in parts.drop(1).map { it.split("/") }) service.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(c[0]), c[1].toInt(), c[2].toInt()))
            addDiscoverableService(service)
        }
        peer = address
        notifyConnection(address)
    }

    @Implementation
    override fun requestMtu(mtu: Int): Boolean {
        this.mtu = mtu.coerceAtMost(517)
        return super.requestMtu(mtu)
    }

    @Implementation
    override fun readCharacteristic(ch: BluetoothGattCharacteristic): Boolean {
        val p = peer ?: return super.readCharacteristic(ch)
        thread(isDaemon = true) {
            val whole = ByteArrayOutputStream()
            var status: Int
            while (true) {
                val r = Air.ask(p, "read", ch.service.uuid, ch.uuid, whole.size())
                status = r?.get(0)?.toInt() ?: 133
                if (status != BluetoothGatt.GATT_SUCCESS) break
                val piece = Air.bytes(r!![1]).take(mtu - 1).toByteArray()
                whole.write(piece)
                if (piece.size < mtu - 1) break
            }
            gattCallback.onCharacteristicRead(real, ch, whole.toByteArray(), status)
        }
        return true
    }

    @Implementation
    override fun writeCharacteristic(ch: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        val p = peer ?: return super.writeCharacteristic(ch, value, writeType)
        thread(isDaemon = true) {
            val r = Air.ask(p, "write", ch.service.uuid, ch.uuid, Air.hex(value))
            gattCallback.onCharacteristicWrite(real, ch, r?.get(0)?.toInt() ?: 133)
        }
        return BluetoothStatusCodes.SUCCESS
    }

    @Implementation
    override fun disconnect() {
        peer?.let { Air.ask(it, "disconnect", wait = false) }
        peer = null
        super.disconnect()
    }
}

/** Scans see the advertisements on the air while they run. */
@Implements(BluetoothLeScanner::class)
class ShadowAirScanner : ShadowBluetoothLeScanner() {
    @Implementation
    override fun startScan(filters: MutableList<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback) {
        super.startScan(filters, settings, callback)
        Air.scans[callback] = filters.orEmpty()
        Air.wake()
    }

    @Implementation
    override fun stopScan(callback: ScanCallback) {
        Air.scans.remove(callback)
        super.stopScan(callback)
    }
}

/** Advertising files the advertisement and its scan response on the air (the 3-argument form comes here too). */
@Implements(BluetoothLeAdvertiser::class)
class ShadowAirAdvertiser : ShadowBluetoothLeAdvertiser() {
    /**
     * The AdvertiseSettings are ignored, so the timeout and connectable mode have no effect here.
     */
    @Filter(order = Filter.Order.AFTER)
    protected fun startAdvertising(settings: AdvertiseSettings, data: AdvertiseData, scanResponse: AdvertiseData?, callback: AdvertiseCallback) =
        Air.advertise(callback, data, scanResponse)

    @Filter
    protected fun stopAdvertising(callback: AdvertiseCallback) = Air.stopAdvertising(callback)
}
