package com.zalleto.thinkark.audiohelper.model

/**
 * One row of the alarm list.
 */
class AlarmClock(var hour: Int, var minute: Int, @get:JvmName("isOn") var on: Boolean)
