/* Stand-in for the speaker vendor's context holder (com.jieli.aimate.utils). */
package com.jieli.aimate.utils

import android.content.Context

object ContextUtil {
    var appContext: Context? = null

    fun setContext(context: Context) {
        appContext = context.applicationContext
    }
}
