/*
 * Runs a BLE scan limited to one GATT service and wraps each newly seen device in a
 * RyloBluetoothAccessory, held in a pending list. startScanning runs a chain of checks before it
 * starts a low-latency scan, and scanCallback fills the list as results arrive. stopScanning ends
 * the scan. tearDown also clears the collected state. removeDeviceFromConnectedList takes a BLE
 * device's accessory off the pending list, so a later scan result can add that device again.
 */
package com.obtenor.androidcommons.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.ParcelUuid
import com.obtenor.androidcommons.api.RyloAccessory
import com.obtenor.androidcommons.api.RyloBluetoothAccessory
import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.device.BLEUtils
import java.util.UUID

class BluetoothScanner(
    val context: Context,
    val uuid: String
) {

    companion object {

        val logger = Logger(BluetoothScanner::class.java)

        val RYLO_GATT_SERVICE_UUID: ParcelUuid = ParcelUuid(UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"))
    }

    /**
     * Keeps startScanning from starting a second scan, and makes stopScanning do nothing when no
     * scan was started.
     */
    private var isScanning = false
    /**
     * Addresses of accepted devices. The scan callback adds to it and tearDown empties it.
     */
    private val devicesFound = mutableSetOf<String>()
    /**
     * Set once in init from the system BluetoothManager. It may be null, so every use goes through
     * a safe call.
     */
    private var bluetoothAdapter: BluetoothAdapter?
    private val pendingBluetoothAccessories: MutableList<RyloBluetoothAccessory> = mutableListOf()

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, maybeResult: ScanResult?) {
            super.onScanResult(callbackType, maybeResult)

            // A null result is ignored.
            if (maybeResult == null) return

            // Scans report the same device many times. A result is kept only when the device is
            // not blacklisted and no pending accessory matches it by deviceEquals.
            if (!RyloDevice.isBluetoothDeviceInBlacklist(maybeResult.device) && !isDeviceAlreadyPending(maybeResult.device)) {

                devicesFound.add(maybeResult.device.address)
                logger.d("${maybeResult.device.name} ${maybeResult.device.hashCode()} is new")
                pendingBluetoothAccessories.add(
                    RyloBluetoothAccessory(
                        context, uuid, maybeResult.device
                    )
                )
            }
        }
    }

    init {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter
    }

    private fun isDeviceAlreadyPending(device: BluetoothDevice): Boolean {
        return pendingBluetoothAccessories.any {
            it.deviceEquals(device)
        }
    }

    fun startScanning() {
        if (!BLEUtils.isBluetoothEnabled()) {
            return
        }

        // No scan starts while one is running or while the current device type is BLE.
        if (isScanning || RyloDevice.getCurrentDeviceType() == RyloAccessory.AccessoryType.BLE) {
            return
        }

        if (!BLEUtils.hasAllRequiredPermissionsForRemote(context)) return

        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            logger.e("No BLE")
            return
        }

        logger.d("startScanning")
        isScanning = true
        // Only devices that advertise RYLO_GATT_SERVICE_UUID are passed to scanCallback.
        val scanFilter =
            ScanFilter.Builder().setServiceUuid(RYLO_GATT_SERVICE_UUID)
                .build()
        val scanFilters = listOf(scanFilter)

        logger.d("dispatchAsync startScanning")
        val scanner = bluetoothAdapter?.bluetoothLeScanner
        if (scanner != null) {
            scanner.startScan(
                scanFilters,
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build(),
                scanCallback
            )
        } else {
            logger.e("How is the BLE Scanner!?")
        }
    }

    fun stopScanning() {
        if (!isScanning) {
            return
        }

        logger.d("Stop scanning")
        isScanning = false

        // The flag is cleared in every case, but stopScan is called only while Bluetooth is
        // enabled.
        if (BLEUtils.isBluetoothEnabled()) {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        }
    }

    /**
     * Once the lists are cleared, every device counts as new on the next scan.
     */
    fun tearDown() {
        stopScanning()
        devicesFound.clear()
        pendingBluetoothAccessories.clear()
    }

    /**
     * Only BLE devices have an accessory in the pending list. Removal uses the accessory's
     * equality, and afterwards the device can be added again from its next scan result.
     */
    fun removeDeviceFromConnectedList(device: RyloDevice) {
        if (device.type != RyloAccessory.AccessoryType.BLE)
            return
        logger.d("Removing $device from pending BLE list")
        pendingBluetoothAccessories.remove(device.accessory)
    }
}
