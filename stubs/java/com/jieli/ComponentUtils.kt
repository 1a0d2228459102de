/* Stand-in for the speaker vendor's toast helper (com.jieli.component.utils). */
package com.jieli.component.utils

import android.content.Context

object ToastUtil {
    var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }
}
