/*
 * Tells whether a Bluetooth adapter exists and is turned on; having no adapter counts as off.
 */
package com.zalleto.thinkark.audiohelper.utils

import android.bluetooth.BluetoothAdapter

object BluetoothManager {
    fun isBluetoothSupported(): Boolean = BluetoothAdapter.getDefaultAdapter() != null

    fun isBluetoothEnabled(): Boolean = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
}
