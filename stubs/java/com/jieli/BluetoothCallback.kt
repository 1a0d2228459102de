/* Stand-in for the speaker vendor's command callback (com.jieli.bluetooth.interfaces.bluetooth). */
package com.jieli.bluetooth.interfaces.bluetooth

import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.base.CommandBase

interface CommandCallback {
    fun onCommandResponse(cmd: CommandBase)
    fun onErrCode(error: BaseError)
}
