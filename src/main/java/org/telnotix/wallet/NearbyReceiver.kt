/*
 * Runs a Bluetooth LE GATT server whose service has one read characteristic per hello piece, a
 * write-only INBOX and a readable ANSWER. start builds and registers that service; advertising
 * then begins from onServiceAdded or from a two-second fallback, and the showing flag lets it
 * start at most once per instance. INBOX writes go into an Assembler, and each complete blob is
 * handed to onLocked on a fresh thread, whose result replaces what ANSWER reads return. Every step
 * and failure is reported as a short string through onEvent. stop cancels the fallback, stops
 * advertising and closes the server.
 */
package org.telnotix.wallet

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.util.Collections
import java.util.HashSet

// The receiver's GATT server: serves hello in pieces, takes the message in INBOX
// and serves the wallet's answer through ANSWER.
internal class NearbyReceiver(
    private val context: Context,
    hello: ByteArray,
    tag: ByteArray,
    private val onLocked: (ByteArray) -> ByteArray,
    private val onEvent: (String) -> Unit,
    // The asked amount; when it is above zero, it shows in the scan response.
    private val asked: Long? = null,
) {
    // The first 8 bytes of the tag go into the service data.
    private val advertised = tag.copyOf(NearbyIds.ADVERTISED)

    // Hello is cut into pieces, each read through its own characteristic.
    private val pieces = helloPieces(hello)

    // Addresses of connected devices: the server connects back to each one itself
    // to keep the link up.
    private val held = Collections.synchronizedSet(HashSet<String>())


    /**
     * Main-thread handler used only for the advertising fallback; stop clears everything posted to
     * it.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Shared across all INBOX writes from any device; add returns null until it has a full blob,
     * and only a non-null result triggers onLocked.
     */
    private val assembler = NearbyFrames.Assembler()

    /**
     * Written on the worker thread and read on the GATT callback thread, hence volatile; ANSWER
     * reads before the first answer get zero bytes.
     */
    @Volatile
    private var answer = ByteArray(0)

    private var server: BluetoothGattServer? = null
    /**
     * Guarded by synchronized(this) in advertise and never reset, not even by stop, so advertising
     * is requested at most once even when both onServiceAdded and the fallback fire.
     */
    private var showing = false

    private val advertising = object : AdvertiseCallback() {
        // Reports the platform error code, for example "advertise_failed:3".
        override fun onStartFailure(errorCode: Int) =
            onEvent("advertise_failed:$errorCode")
        override fun onStartSuccess(settings: AdvertiseSettings?) = onEvent("waiting")
    }

    private val callback = object : BluetoothGattServerCallback() {
        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            // The callback can report other services, which are ignored.
            if (service.uuid != NearbyIds.SERVICE) return
            if (status == BluetoothGatt.GATT_SUCCESS) advertise() else onEvent("service_failed:$status")
        }

        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // add is false for an address already held, so the connect-back is tried once per
                // connection; any exception from connect is swallowed.
                if (held.add(device.address)) runCatching { server?.connect(device, false) }
                onEvent("connected")
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Dropping the address lets a later connection from the same device connect back
                // again.
                held.remove(device.address)
                onEvent("disconnected:$status")
            }
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            ch: BluetoothGattCharacteristic,
        ) {
            // Finds the piece index whose UUID matches by testing each index in turn; null when
            // the characteristic is not a hello piece.
            val piece = pieces.indices.firstOrNull { NearbyIds.helloPiece(it) == ch.uuid }
            val value = when {
                piece != null -> pieces[piece]
                ch.uuid == NearbyIds.ANSWER -> answer
                else -> ByteArray(0)
            }
            // A piece read is reported only on the first request (offset 0).
            if (piece != null && offset == 0) onEvent("hello:${piece + 1}:${pieces.size}")
            // Serves long reads: a 30-byte value read at offset 22 returns the last 8 bytes, and
            // an offset at or past the end returns an empty array.
            val slice = if (offset >= value.size) ByteArray(0) else value.copyOfRange(offset, value.size)
            server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, slice)
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            ch: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            // The write is acknowledged before the UUID check, so writes to any characteristic
            // report success.
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
            if (ch.uuid != NearbyIds.INBOX) return
            // Chunks are added whatever their offset or preparedWrite flag; nothing happens until
            // the assembler yields a complete blob.
            val blob = assembler.add(value) ?: return
            onEvent("received")
            // onLocked runs off the GATT callback thread.
            Thread({ answer = onLocked(blob); onEvent("answered") }, "plata-nearby").start()
        }
    }

    /**
     * Returns false when there is no BluetoothManager, the server cannot open, no advertiser
     * exists or addService is refused; in the last two cases stop closes the server first. True
     * means advertising is still pending.
     */
    fun start(): Boolean {
        val manager = context.getSystemService(BluetoothManager::class.java) ?: return false
        val gatt = manager.openGattServer(context, callback) ?: return false
        val service = BluetoothGattService(NearbyIds.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // Each hello piece has its own UUID.
        for (i in pieces.indices) service.addCharacteristic(
            BluetoothGattCharacteristic(
                NearbyIds.helloPiece(i),
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ,
            ),
        )
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                NearbyIds.INBOX,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            ),
        )
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                NearbyIds.ANSWER,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ,
            ),
        )
        // Must be set before addService, because advertise returns early while server is null.
        server = gatt
        if (advertiser() == null) {
            stop()
            return false
        }
        // Advertising starts from onServiceAdded, once the service is added.
        if (!gatt.addService(service)) {
            stop()
            return false
        }
        // A backstop in case the callback never comes.
        main.postDelayed({ advertise() }, 2_000)
        return true
    }

    private fun advertise() {
        synchronized(this) {
            // Skips if advertising was already requested or the receiver has been stopped.
            if (showing || server == null) return
            showing = true
        }
        // showing is already true here, so a missing advertiser is not retried later.
        val advertiser = advertiser() ?: return onEvent("advertise_failed:none")
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true)
            .build()
        // The device name is not needed here.
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceData(ParcelUuid(NearbyIds.SERVICE), advertised)
            .build()
        // A positive asked amount goes into the scan response as
        // manufacturer data with id 0xFFFF.
        runCatching {
            val units = asked
            // For example, asked = 500 adds a scan response carrying askedBytes(500); asked of 0,
            // a negative value or null sends no scan response.
            if (units != null && units > 0) advertiser.startAdvertising(
                settings,
                data,
                AdvertiseData.Builder()
                    .setIncludeDeviceName(false)
                    .addManufacturerData(NearbyIds.ASKED_ID, askedBytes(units))
                    .build(),
                advertising,
            )
            else advertiser.startAdvertising(settings, data, advertising)
        }
            .onFailure { onEvent("advertise_failed:refused") }
    }

    /**
     * Looked up on every call; null when the manager, the adapter or LE advertising is
     * unavailable.
     */
    private fun advertiser(): BluetoothLeAdvertiser? =
        context.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeAdvertiser

    /**
     * Safe to call repeatedly, since each step ignores its own errors; held and showing are left
     * as they are.
     */
    fun stop() {
        main.removeCallbacksAndMessages(null)
        runCatching { advertiser()?.stopAdvertising(advertising) }
        runCatching { server?.close() }
        server = null
    }
}
