/*
 * Gives any implementer that has a QMUITopBar a title property and a back button whose click runs
 * the supplied callback.
 */
package com.zalleto.thinkark.audiohelper.base

import com.qmuiteam.qmui.widget.QMUITopBar

interface ToolbarManager {
    val toolbar: QMUITopBar

    var toolbarTitle: String
        get() = toolbar.title.toString()
        set(value) {
            toolbar.setTitle(value)
        }

    fun enableHomeAsUp(up: () -> Unit) {
        toolbar.addLeftBackImageButton().setOnClickListener {
            up()
        }

    }
}
