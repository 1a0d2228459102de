/*
 * Stand-in for the speaker vendor's connection controller (com.jieli.aimate.bluetooth.connect).
 * Scanning is Android's own Bluetooth discovery; each found device goes to the activity's
 * deviceFound, and each connection change to its onDeviceConnectionStateChange.
 */
package com.jieli.aimate.bluetooth.connect

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.jieli.aimate.bluetooth.BluetoothClient
import com.zalleto.thinkark.audiohelper.base.BaseActivity

class BluetoothConnectController(private val activity: BaseActivity) {
    private var scanning = false
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
            activity.deviceFound(device)
        }
    }

    val connectedDevice: BluetoothDevice?
        get() = BluetoothClient.getInstance().connectedDevice

    fun startScan() {
        if (!scanning) {
            activity.registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
            scanning = true
        }
        BluetoothAdapter.getDefaultAdapter()?.startDiscovery()
    }

    fun stopScan() {
        if (scanning) {
            activity.unregisterReceiver(receiver)
            scanning = false
        }
        BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
    }

    fun connectToDevice(device: BluetoothDevice) {
        BluetoothClient.getInstance().connectedDevice = device
        activity.onDeviceConnectionStateChange(device, true)
    }

    fun disconnectToDevice() {
        val device = BluetoothClient.getInstance().connectedDevice ?: return
        BluetoothClient.getInstance().connectedDevice = null
        activity.onDeviceConnectionStateChange(device, false)
    }

    fun release() {
        stopScan()
        disconnectToDevice()
    }
}
