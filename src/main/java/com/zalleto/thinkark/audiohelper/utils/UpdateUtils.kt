/*
 * Returns the installed versionName, or an empty string when the package declares none.
 */
package com.zalleto.thinkark.audiohelper.utils

import android.content.Context

object UpdateUtils {
    /** The installed versionName. */
    fun getLocalVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
