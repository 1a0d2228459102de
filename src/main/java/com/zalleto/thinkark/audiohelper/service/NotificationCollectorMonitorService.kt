/*
 * Each start has a BootReciver, given this service as its context, check the monitor; START_STICKY
 * asks the system to restart the service after it is killed, which repeats the check.
 */
package com.zalleto.thinkark.audiohelper.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.zalleto.thinkark.audiohelper.notification.BootReciver

/**
 * A sticky service that keeps NotificationMonitorService alive: when that service isn't running in
 * this process, it toggles its component so that the system binds it again.
 */
class NotificationCollectorMonitorService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        BootReciver().also { it.context = this }.ensureMonitorRunning()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
