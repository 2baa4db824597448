package org.telnotix.wallet

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid

class NearbyScanner(private val context: Context) {

    private var scanner: BluetoothLeScanner? = null
    private var scanCallback: ScanCallback? = null

    @SuppressLint("MissingPermission")
    fun start(onSeen: (handleHex: String, askedAt: Long?) -> Unit): Boolean {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return false
        val leScanner = adapter.bluetoothLeScanner ?: return false

        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val record = result.scanRecord ?: return
                val serviceData = record.getServiceData(ParcelUuid(NearbyIds.SERVICE)) ?: return
                // Only 8-byte handles are accepted
                if (serviceData.size != NearbyIds.ADVERTISED) return
                val handleHex = bytesHex(serviceData)
                val asked = askedFrom(record.getManufacturerSpecificData(NearbyIds.ASKED_ID))
                onSeen(handleHex, asked)
            }
        }

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        return runCatching { leScanner.startScan(emptyList(), settings, callback) }
            .onSuccess {
                scanner = leScanner
                scanCallback = callback
            }
            .isSuccess
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        val cb = scanCallback ?: return
        runCatching { scanner?.stopScan(cb) }
        scanCallback = null
        scanner = null
    }
}
