/*
 * Serializable holder of ten AlarmItem entries, each built with no arguments.
 */
package com.zalleto.thinkark.audiohelper.model

import java.io.Serializable

class Alarm: Serializable {
    var items: Array<AlarmItem> = Array(10) { AlarmItem() }
}
