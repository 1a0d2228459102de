/*
 * Serializable on/off flag with integer bounds starting at 0 and 23.
 */
package com.zalleto.thinkark.audiohelper.model

import java.io.Serializable

class TimeKeeper : Serializable {
    var enabled: Boolean = false
    var from: Int = 0
    var to: Int = 23

}
