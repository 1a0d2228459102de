/* Stand-in for the speaker vendor's logger (com.jieli.component). */
package com.jieli.component

import android.util.Log

object Logcat {
    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
