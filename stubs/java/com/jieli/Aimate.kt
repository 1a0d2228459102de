/*
 * Stand-in for the speaker vendor's Bluetooth SDK (com.jieli.aimate), which no package registry
 * here serves. The speaker is a device and is not rebuilt: this keeps the connection state and plays
 * the speaker's side with what a test or a run hands it (speakerDeviceId), never with a fixed value.
 */
package com.jieli.aimate.bluetooth

import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.Looper
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.bean.base.CommandWithParamAndResponse
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback

class BluetoothClient private constructor() {
    /** The connected speaker, set by BluetoothConnectController. */
    var connectedDevice: BluetoothDevice? = null
    /** The device ID that the speaker answers custom command 0x02 with; handed in by a test or a run. */
    var speakerDeviceId: String? = null
    /** Every custom command payload the speaker received, in order. */
    val received = mutableListOf<ByteArray>()

    fun sendCommandAsync(cmd: CommandBase, callback: CommandCallback) {
        Handler(Looper.getMainLooper()).post {
            val payload = (cmd as CommandWithParamAndResponse).param
            if (connectedDevice == null) {
                callback.onErrCode(BaseError(1, "no device connected"))
                return@post
            }
            received.add(payload)
            val answer = if (payload.firstOrNull() == 0x02.toByte()) speakerDeviceId else ""
            if (answer == null) {
                callback.onErrCode(BaseError(2, "the speaker has no device ID"))
                return@post
            }
            cmd.status = 0
            cmd.response = CommandWithParamAndResponse.Response(answer.toByteArray())
            callback.onCommandResponse(cmd)
        }
    }

    companion object {
        private val instance = BluetoothClient()

        @JvmStatic
        fun getInstance() = instance
    }
}
