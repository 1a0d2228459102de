/* Stand-in for the speaker vendor's helpers (com.jieli.bluetooth.utils). */
package com.jieli.bluetooth.utils

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.bean.base.CommandWithParamAndResponse

object BluetoothUtil {
    fun deviceEquals(a: BluetoothDevice?, b: BluetoothDevice?) = a != null && b != null && a.address == b.address
}

object CommandBuilder {
    /** A custom command carries the app's payload as it is. */
    fun buildCustomCmd(data: ByteArray): CommandBase = CommandWithParamAndResponse(data)
}
