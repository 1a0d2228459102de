/*
 * Serializable alarm slot; every field starts false or zero until set.
 */
package com.zalleto.thinkark.audiohelper.model

import java.io.Serializable

/**
 * One of Alarm's ten slots; valid marks a slot in use.
 */
class AlarmItem : Serializable {
    var valid: Boolean = false
    var hour: Int = 0
    var minute: Int = 0
    var on: Boolean = false
}
