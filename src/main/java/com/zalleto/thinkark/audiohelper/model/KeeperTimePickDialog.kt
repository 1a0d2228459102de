/*
 * Shows two hour wheels side by side, from and to, in an alert dialog. Confirming calls onTimeSet
 * with no TimePicker, the from hour as hourOfDay and the to hour as minute; cancel only dismisses.
 * From 8 to 22 arrives as onTimeSet(null, 8, 22).
 */
package com.zalleto.thinkark.audiohelper.model

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.LinearLayout
import android.widget.NumberPicker

/**
 * Picks the hourly chime's from hour and to hour, 0 to 23 each, and hands them to the listener as
 * (hourOfDay, minute).
 */
class KeeperTimePickDialog(context: Context, listener: TimePickerDialog.OnTimeSetListener, from: Int, to: Int) : AlertDialog(context) {
    val fromPicker = hourPicker(context, from)
    val toPicker = hourPicker(context, to)

    init {
        setTitle("报时时段")
        setView(LinearLayout(context).apply {
            gravity = android.view.Gravity.CENTER
            addView(fromPicker)
            addView(toPicker)
        })
        setButton(DialogInterface.BUTTON_NEGATIVE, "取消") { dialog, _ -> dialog.dismiss() }
        // Reads both wheels when pressed, so the listener gets the hours shown at that moment.
        setButton(DialogInterface.BUTTON_POSITIVE, "确定") { _, _ ->
            listener.onTimeSet(null, fromPicker.value, toPicker.value)
        }
    }

    private fun hourPicker(context: Context, hour: Int) = NumberPicker(context).apply {
        minValue = 0
        maxValue = 23
        value = hour
    }
}
