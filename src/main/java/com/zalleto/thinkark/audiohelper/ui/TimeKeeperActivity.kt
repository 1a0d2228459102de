/*
 * Shows and edits a TimeKeeper setting made of an enabled switch and two hour values shown as
 * text. initParams copies the Preference-backed value into timeKeeper before initView reads it, so
 * that order is required or the lateinit field throws. Each change from the switch or a
 * time-picker dialog mutates timeKeeper and then assigns it back to mTimeKeeper, which hands it to
 * the Preference delegate. The switch state also sets the label colours, once at start and again
 * on every toggle.
 */
package com.zalleto.thinkark.audiohelper.ui

import android.app.TimePickerDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import com.zalleto.thinkark.audiohelper.R
import com.zalleto.thinkark.audiohelper.base.BaseActivity
import com.zalleto.thinkark.audiohelper.base.Contract
import com.zalleto.thinkark.audiohelper.delegate.Preference
import com.zalleto.thinkark.audiohelper.model.KeeperTimePickDialog
import com.zalleto.thinkark.audiohelper.model.TimeKeeper

class TimeKeeperActivity(private val layoutResourceId: Int = R.layout.activity_time_keeper): BaseActivity() {

    /**
     * Reads and writes go through the Preference delegate under the TIME_KEEPER key, with a new
     * TimeKeeper as the default.
     */
    private var mTimeKeeper by Preference(this, Contract.Setting.TIME_KEEPER, TimeKeeper())
    /**
     * Working copy that the listeners mutate; it is set only in initTimeKeeper.
     */
    private lateinit var timeKeeper: TimeKeeper

    override fun getLayoutResourceId(): Int {
        return this.layoutResourceId
    }

    override fun initParams(arguments: Bundle?) {
        initTimeKeeper()
    }

    private fun setTextColor(color: Int) {
        findViewById<TextView>(R.id.tv_time_keeper_from_title).setTextColor(color)
        findViewById<TextView>(R.id.tv_time_keeper_from).setTextColor(color)
        findViewById<TextView>(R.id.tv_time_keeper_to_title).setTextColor(color)
        findViewById<TextView>(R.id.tv_time_keeper_to).setTextColor(color)
    }

    /**
     * Writes both values with the same suffix; it runs once at start and again from each dialog
     * callback.
     */
    fun setTextFromTo(from: Int, to: Int) {
        findViewById<TextView>(R.id.tv_time_keeper_from).text = "$from"+"点"
        findViewById<TextView>(R.id.tv_time_keeper_to).text = "$to"+"点"
    }

    override fun initView(rootView: View) {
        val title = this.resources.getString(R.string.time_keeper_title)
        initTitle(title)
        initBack()
        val tKSwitch = findViewById<Switch>(R.id.time_keeper_switch)
        tKSwitch.isChecked = timeKeeper.enabled

        //监听定时开关状态
        findViewById<Switch>(R.id.time_keeper_switch).setOnCheckedChangeListener { _, isChecked ->
            timeKeeper.enabled = isChecked
            // Reassigning is what passes the change to the delegate; mutating timeKeeper alone
            // does not.
            mTimeKeeper = timeKeeper
            if (isChecked) {
                setTextColor(this.resources.getColor(R.color.colorEnabled))

            } else {
                setTextColor(this.resources.getColor(R.color.colorDisabled))
            }
        }
        // Colours the stored state, because the listener above fires only on later toggles.
        if (timeKeeper.enabled) {
            setTextColor(this.resources.getColor(R.color.colorEnabled))
        } else {
            setTextColor(this.resources.getColor(R.color.colorDisabled))
        }
        findViewById<RelativeLayout>(R.id.rl_time_keeper_from).setOnClickListener {
            // The dialog opens on timeKeeper.from and timeKeeper.to, and the callback stores the
            // picked hour in from and the minute in to.
            val dialog = KeeperTimePickDialog(this, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                Log.i("onTimeSet","-----onTimeSet")
                timeKeeper.from = hourOfDay
                timeKeeper.to = minute
                mTimeKeeper = timeKeeper
                setTextFromTo(hourOfDay, minute)
            }, timeKeeper.from, timeKeeper.to)
            dialog.show()
        }
        findViewById<RelativeLayout>(R.id.rl_time_keeper_to).setOnClickListener {
            val dialog = KeeperTimePickDialog(this, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                Log.i("onTimeSet","-----onTimeSet")
                timeKeeper.from = hourOfDay
                timeKeeper.to = minute
                mTimeKeeper = timeKeeper
                setTextFromTo(hourOfDay, minute)
            }, timeKeeper.from, timeKeeper.to)
            dialog.show()
        }

        // Initial text comes from the stored values.
        setTextFromTo(timeKeeper.from, timeKeeper.to)

    }

    private fun initTimeKeeper() {
        timeKeeper = mTimeKeeper
    }
}
