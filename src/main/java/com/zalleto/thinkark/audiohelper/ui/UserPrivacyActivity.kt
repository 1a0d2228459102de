/*
 * Shows the privacy text with a back arrow; type 1 also shows an agree button whose only effect is
 * to finish the page.
 */
package com.zalleto.thinkark.audiohelper.ui

import android.os.Bundle
import android.view.View
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import com.zalleto.thinkark.audiohelper.R
import com.zalleto.thinkark.audiohelper.base.BaseActivity

/**
 * The privacy page: type 0 (from its tile) has only back; type 1 (first run) has an agree button
 * that closes it.
 */
class UserPrivacyActivity(private val layoutResourceId: Int = R.layout.activity_user_privacy) : BaseActivity() {
    private var type = 0

    override fun getLayoutResourceId(): Int {
        return this.layoutResourceId
    }

    override fun initParams(arguments: Bundle?) {
        // A missing extra and missing arguments both give type 0, the read-only page.
        type = arguments?.getInt("type", 0) ?: 0
    }

    override fun initView(rootView: View) {
        val title = this.resources.getString(R.string.user_privacy_title)
        initTitle(title)
        initBack()
        // Any type other than 1 leaves the agree button as the layout declares it.
        if (type == 1) {
            val agree = findViewById<QMUIRoundButton>(R.id.btn_agree)
            agree.visibility = View.VISIBLE
            agree.setOnClickListener { finish() }
        }
    }
}
