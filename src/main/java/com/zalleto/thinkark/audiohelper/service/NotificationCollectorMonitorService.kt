package com.zalleto.thinkark.audiohelper.service

import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Process
import com.zalleto.thinkark.audiohelper.notification.NotificationMonitorService

/**
 * A sticky service that keeps NotificationMonitorService alive: when that service isn't running in
 * this process, it toggles its component so that the system binds it again.
 */
class NotificationCollectorMonitorService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureMonitorRunning()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun ensureMonitorRunning() {
        val cn = ComponentName(this, NotificationMonitorService::class.java)
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val running = activityManager.getRunningServices(Integer.MAX_VALUE)
            .any { it.service == cn && it.pid == Process.myPid() }
        if (!running) {
            packageManager.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
            packageManager.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        }
    }
}
