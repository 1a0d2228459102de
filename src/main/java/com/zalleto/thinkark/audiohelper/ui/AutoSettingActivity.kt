/*
 * Shows activity_auto_setting under the auto_setting_title title with a back button and takes no
 * extras; the default argument gives the class the no-argument constructor Android needs to create
 * it.
 */
package com.zalleto.thinkark.audiohelper.ui

import android.os.Bundle
import android.view.View
import com.zalleto.thinkark.audiohelper.R
import com.zalleto.thinkark.audiohelper.base.BaseActivity

class AutoSettingActivity(private val layoutResourceId: Int = R.layout.activity_auto_setting) : BaseActivity() {

    override fun getLayoutResourceId(): Int {
        return this.layoutResourceId
    }

    override fun initParams(arguments: Bundle?) {

    }

    override fun initView(rootView: View) {
        val title = this.resources.getString(R.string.auto_setting_title)
        initTitle(title)
        initBack()
    }
}
