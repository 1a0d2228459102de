/*
 * Shows the stored alarm slots as a list and lets the user add, retime, toggle and delete them.
 * initAlarmClock loads the stored Alarm into alarm and copies each valid slot into alarmClockList,
 * which backs the adapter. List row i matches alarm.items[i] only because valid slots are kept at
 * the front of items. Every edit changes alarm, writes it back through mAlarm, then updates
 * alarmClockList or the row view, so the screen and storage stay in step.
 */
package com.zalleto.thinkark.audiohelper.ui

import android.app.TimePickerDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.zalleto.thinkark.audiohelper.R
import com.zalleto.thinkark.audiohelper.adapter.AlarmClockAdapter
import com.zalleto.thinkark.audiohelper.base.BaseActivity
import com.zalleto.thinkark.audiohelper.base.Contract
import com.zalleto.thinkark.audiohelper.delegate.Preference
import com.zalleto.thinkark.audiohelper.model.Alarm
import com.zalleto.thinkark.audiohelper.model.AlarmClock

/**
 * The only constructor parameter has a default, so Kotlin also emits a no-argument constructor,
 * which the platform needs to create the activity.
 */
class AlarmSettingActivity(private val layoutResourceId: Int = R.layout.activity_alarm_setting) : BaseActivity() {

    /**
     * Delegated property: reading it loads the Alarm stored under Contract.Setting.ALARM, with
     * Alarm() as the default, and each assignment below stores the current alarm back.
     */
    private var mAlarm by Preference(this, Contract.Setting.ALARM, Alarm())
    private val alarmClockList = arrayListOf<AlarmClock>()
    /**
     * Set in initAlarmClock; every listener reads and changes this instance, so it must be
     * assigned before any of them fire.
     */
    private lateinit var alarm: Alarm
    private lateinit var adapter: AlarmClockAdapter
    lateinit var dialog: QMUIDialog

    override fun getLayoutResourceId(): Int = layoutResourceId

    override fun initParams(arguments: Bundle?) {
        initAlarmClock()
    }

    override fun initView(rootView: View) {
        initTitle(resources.getString(R.string.alarm_setting_title))
        toolbar.addRightTextButton(resources.getString(R.string.add_alarm), R.id.btn_add_alarm)
                .setOnClickListener {
                    // Counts the leading run of valid slots; since valid slots are packed at the
                    // front, this is also the index of the first free slot. For example, valid,
                    // valid, invalid gives count 2, so the new alarm goes into items[2].
                    var count = 0
                    for (i in 0 until alarm.items.size) {
                        if (alarm.items[i].valid) {
                            count+=1
                        } else {
                            break
                        }
                    }
                    // Every slot is taken, so the limit dialog is shown instead of a picker.
                    if (count >= alarm.items.size) {
                        dialog.show()
                    } else {
                    TimePickerDialog(this@AlarmSettingActivity,
                            TimePickerDialog.THEME_HOLO_LIGHT,
                            object : TimePickerDialog.OnTimeSetListener {
                                override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
                                    Log.i("onTimeSet", "-----onTimeSet")
                                    // The new slot is marked valid and switched on before saving,
                                    // so it is listed on the next load.
                                    alarm.items[count].valid = true
                                    alarm.items[count].hour = hourOfDay
                                    alarm.items[count].minute = minute
                                    alarm.items[count].on = true
                                    mAlarm = alarm
                                    val alarmClock = AlarmClock(alarm.items[count].hour, alarm.items[count].minute,
                                            alarm.items[count].on)
                                    // Appended at the end of the list, matching its position count
                                    // in items.
                                    alarmClockList.add(alarmClock)
                                    adapter.notifyDataSetChanged()
                                }
                            }, 0, 0, true).show()
                }
            }
        initBack()
        // Created here but shown only from the add button listener, which runs after setup.
        dialog = QMUIDialog.MessageDialogBuilder(this@AlarmSettingActivity)
            .setTitle("提示")
            .setMessage("最多设置10个闹钟!")
            .addAction("确定") { dialog, _ -> dialog.dismiss() }
            .create(R.style.QMUI_Dialog)

        adapter = AlarmClockAdapter(this@AlarmSettingActivity, R.layout.alarm_clock_item, alarmClockList)
        adapter.OnSetOnClickDialogListener(object : AlarmClockAdapter.SetOnClickDialogListener {
            override fun onClickDialogListener(position: Int, boolClick: Boolean) {
                // position indexes items directly, which relies on list order equalling slot
                // order.
                alarm.items[position].on = boolClick
                mAlarm = alarm
                alarmClockList[position].on = boolClick
            }
        })
        findViewById<ListView>(R.id.lv_alarm_clock).adapter = adapter
        findViewById<ListView>(R.id.lv_alarm_clock).setOnItemClickListener {
            adapterView: AdapterView<*>, view: View, i: Int, l: Long ->
            val nowAlarmClock = alarmClockList[i]
            val relativeLayout = view as RelativeLayout
            TimePickerDialog(this@AlarmSettingActivity,
                    TimePickerDialog.THEME_HOLO_LIGHT,
                    object : TimePickerDialog.OnTimeSetListener {
                        override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
                            Log.i("onTimeSet", "-----onTimeSet")
                            // Only the time changes; valid and on keep their values.
                            alarm.items[i].hour = hourOfDay
                            alarm.items[i].minute = minute
                            mAlarm = alarm
                            // The row text and nowAlarmClock are updated in place without
                            // notifyDataSetChanged, so the list data matches what a rebind would
                            // draw.
                            relativeLayout.findViewById<TextView>(R.id.alarm_time).text = String.format("%d:%02d", hourOfDay, minute)
                            nowAlarmClock.hour = hourOfDay
                            nowAlarmClock.minute = minute
                        }
                    }, nowAlarmClock.hour, nowAlarmClock.minute, true).show()
        }

        findViewById<ListView>(R.id.lv_alarm_clock).setOnItemLongClickListener { adapterView: AdapterView<*>, view: View, i: Int, l: Long ->
            val alarmClock = alarmClockList[i]
            val text = String.format("确定删除闹钟：%d:%02d ？", alarmClock.hour, alarmClock.minute)
            // Declared before assignment so the action lambdas can dismiss their own dialog.
            lateinit var delDialog: QMUIDialog
            delDialog = QMUIDialog.MessageDialogBuilder(this@AlarmSettingActivity)
                    .setTitle("删除闹钟")
                    .setMessage(text)
                    .addAction("取消") { _, _ -> delDialog.dismiss() }
                    .addAction("确定") { _, _ -> delDialog.dismiss()
                        alarm.items[i].valid = false
                        // 将删除的闹钟移到数组末尾
                        for (j in 0 until alarm.items.size) {
                            // For j from i to size-2, swaps slot j with j+1, carrying the cleared
                            // slot to the end and moving later slots up by one. With four slots
                            // A,B,C,D and i = 1, this gives A,C,B,D and then A,C,D,B.
                            if (j in i until alarm.items.size - 1) {
                                val tmp = alarm.items[j]
                                alarm.items[j] = alarm.items[j + 1]
                                alarm.items[j + 1] = tmp
                            }
                        }
                        mAlarm = alarm
                        // Removing index i keeps the list aligned with the shifted slots.
                        alarmClockList.removeAt(i)
                        adapter.notifyDataSetChanged()
                        }
                    .create(R.style.QMUI_Dialog)
            delDialog.show()
            // Returning true consumes the long press, so the item click listener does not also
            // open a time picker.
            true
        }
   }

    private fun initAlarmClock() {
        // Builds the list from valid slots in slot order and skips invalid ones.
        alarm = mAlarm
        for (item in alarm.items) {
            if (item.valid) {
                val alarmClock = AlarmClock(item.hour, item.minute, item.on)
                alarmClockList.add(alarmClock)
            }
        }
    }
}
