/*
 * Finds the phone maker's auto-start settings screen and opens it, or falls back to this app's
 * details settings. startInterface looks up the lowercased manufacturer in startInterfaces and
 * takes the first listed component that the package manager can resolve. startInterfaceExist and
 * jumpStartInterface both go through it, so the check and the jump always agree on which screen
 * exists.
 */
package com.zalleto.thinkark.audiohelper.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * The phone makers' auto-start settings screens.
 */
object MobileInfoUtils {
    /**
     * Keys are lowercased manufacturer names. A maker may list several screens; they are tried in
     * order, and the first one that resolves wins.
     */
    private val startInterfaces = mapOf(
        "xiaomi" to listOf(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
        "huawei" to listOf(
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
        ),
        "oppo" to listOf(
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")
        ),
        "vivo" to listOf(ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")),
        "meizu" to listOf(ComponentName("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity")),
        "samsung" to listOf(ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity")),
        "letv" to listOf(ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"))
    )

    /** This phone maker's auto-start screen, when it is installed. */
    private fun startInterface(context: Context): ComponentName? =
        startInterfaces[Build.MANUFACTURER.lowercase()].orEmpty().firstOrNull {
            // resolveActivity returns null for a component that isn't installed. An unknown maker
            // gives an empty list, so in both cases the result is null.
            context.packageManager.resolveActivity(Intent().setComponent(it), 0) != null
        }

    fun startInterfaceExist(context: Context): Boolean = startInterface(context) != null

    /** Opens the auto-start screen; without one, this app's details settings. */
    fun jumpStartInterface(activity: Activity) {
        val component = startInterface(activity)
        val intent = if (component != null) {
            Intent().setComponent(component)
        } else {
            // The details page of this package, for example
            // package:com.zalleto.thinkark.audiohelper.
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
        }
        activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
