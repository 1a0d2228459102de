/*
 * Reacts to a broadcast by making sure two services run. It stores the context, asks the
 * ActivityManager which services run in this process, and starts any missing one with
 * startService. The two ensure methods take a different path for a missing service: they disable
 * and then re-enable its component through the PackageManager instead of starting it. Every helper
 * reads the context field, so onReceive must set it before any of them is called.
 */
package com.zalleto.thinkark.audiohelper.notification

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.util.Log
import android.widget.Toast

import com.zalleto.thinkark.audiohelper.service.NotificationCollectorMonitorService

class BootReciver:BroadcastReceiver(){
    /**
     * Set by onReceive; because the field is lateinit, reading it before that throws.
     */
    lateinit var context: Context

    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        Log.e("audiohelper开机测试", "我启动起来了…………")
        // Each service is checked and started on its own, so one already running does not stop the
        // other from being started.
        if (!isMonitorRunning()) {
            startNotificationMonitorService()
        }
        if (!isCollectorMonitorRunning()) {
            startNotificationCollectorMonitorService()
        }
    }

    /**
     * Checks whether the notification monitor service runs in this process.
     */
    fun isMonitorRunning(): Boolean {
        val componentName = ComponentName(context, NotificationMonitorService::class.java)
        val activityManager = context
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val serviceInfoList = activityManager
                .getRunningServices(Integer.MAX_VALUE)
        for (i in serviceInfoList.indices) {
            // A match needs both the same component and this process's id; the same service
            // running in another process counts as not running.
            if (serviceInfoList[i].service == componentName)
                if (serviceInfoList[i].pid == Process.myPid())
                    return true
        }
        return false
    }

    /**
     * Same check as isMonitorRunning, applied to NotificationCollectorMonitorService.
     */
    fun isCollectorMonitorRunning(): Boolean {
        val componentName = ComponentName(context, NotificationCollectorMonitorService::class.java)
        val activityManager = context
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val serviceInfoList = activityManager
                .getRunningServices(Integer.MAX_VALUE)
        for (i in serviceInfoList.indices) {
            if (serviceInfoList[i].service == componentName)
                if (serviceInfoList[i].pid == Process.myPid())
                    return true
        }
        return false
    }


    /**
     * Does not start the service; when the check fails it only cycles the component's enabled
     * state.
     */
    fun ensureMonitorRunning() {
        if (!isMonitorRunning()) {
            toggleNotificationMonitorService()
        }
    }

    fun ensureCollectorMonitorRunning() {
        if (!isCollectorMonitorRunning()) {
            toggleNotificationCollectMonitorService()
        }
    }


    /**
     * Disables and re-enables the service component.
     */
    private fun toggleNotificationMonitorService() {
        val packageManager = context.packageManager
        val componentName = ComponentName(context, NotificationMonitorService::class.java)
        // The disable-then-enable order leaves the component enabled at the end; DONT_KILL_APP
        // asks the system not to kill the app for either change.
        packageManager
                .setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP)
        packageManager
                .setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP)
    }

    /**
     * Same disable-then-enable sequence for the collector service component.
     */
    private fun toggleNotificationCollectMonitorService() {
        val packageManager = context.packageManager
        val componentName = ComponentName(context, NotificationCollectorMonitorService::class.java)
        packageManager
                .setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP)
        packageManager
                .setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP)
    }

    /**
     * Starts the notification monitor service.
     */
    private fun startNotificationMonitorService() {
        // Starts the service only on API 18 (JELLY_BEAN_MR2) or later; older systems get a short
        // toast instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            val intent = Intent(context, NotificationMonitorService::class.java)
            context.startService(intent)
        } else {
            Toast.makeText(context, "手机的系统不支持此功能", Toast.LENGTH_SHORT).show()
        }
    }

    private fun startNotificationCollectorMonitorService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            val intent = Intent(context, NotificationCollectorMonitorService::class.java)
            context.startService(intent)
        } else {
            Toast.makeText(context, "手机的系统不支持此功能", Toast.LENGTH_SHORT).show()
        }
    }
}
