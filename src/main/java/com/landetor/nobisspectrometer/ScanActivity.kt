package com.landetor.nobisspectrometer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ListView
import com.landetor.nobisspectrometer.customs.BLEDeviceAdapter

/**
 * The scan screen (action nobi.action.SCAN): lists the BLE devices found while it is open; the one
 * picked goes back to the caller as the extra "Device".
 */
class ScanActivity : AppCompatActivity() {
    private val devices = ArrayList<BluetoothDevice>()
    private lateinit var adapter: BLEDeviceAdapter

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (devices.none { it.address == result.device.address }) {
                devices.add(result.device)
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        adapter = BLEDeviceAdapter(this, R.layout.ble_device, devices)
        val list = findViewById<ListView>(R.id.list_ble_device)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra("Device", adapter[position]))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner?.startScan(scanCallback)
    }

    override fun onPause() {
        super.onPause()
        BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner?.stopScan(scanCallback)
    }
}
