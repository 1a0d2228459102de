/*
 * Shows the startup information screen, with a title taken from string resources and a back
 * control. Its button hands off to MobileInfoUtils.jumpStartInterface to open the startup
 * settings. initParams ignores its arguments, so the screen needs no input.
 */
package com.zalleto.thinkark.audiohelper.ui

import android.os.Bundle
import android.view.View
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import com.zalleto.thinkark.audiohelper.R
import com.zalleto.thinkark.audiohelper.base.BaseActivity
import com.zalleto.thinkark.audiohelper.utils.MobileInfoUtils

/**
 * 开机信息
 */
class StartupInfoActivity(private val layoutResourceId: Int = R.layout.activity_startup_info) : BaseActivity() {
    override fun getLayoutResourceId(): Int {
        return layoutResourceId
    }

    override fun initView(rootView: View) {
        val title: String = resources.getString(R.string.startup_info_title)
        initTitle(title)
        initBack()
        findViewById<QMUIRoundButton>(R.id.btn_start_startup_setting).setOnClickListener {
            MobileInfoUtils.jumpStartInterface(this)
        }
    }

    override fun initParams(arguments: Bundle?) {

    }
}
