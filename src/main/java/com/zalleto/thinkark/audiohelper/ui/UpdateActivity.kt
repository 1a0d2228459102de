/*
 * Shows the current and latest version from intent extras and downloads an APK with a DownloadTask
 * while showing its progress. startUpdate creates and starts the task, then begins a Handler poll.
 * Message 1 re-queues itself every second until the task status is FINISHED; it then resets the
 * page, clears downloadTask and sets updating to false. A single button calls startUpdate or
 * stopUpdate depending on updating, and onDestroy cancels a download that is still running.
 */
package com.zalleto.thinkark.audiohelper.ui

import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import com.zalleto.thinkark.audiohelper.R
import com.zalleto.thinkark.audiohelper.base.BaseActivity
import com.zalleto.thinkark.audiohelper.download.DownloadTask
import java.net.URL

class UpdateActivity (private val layoutResourceId: Int = R.layout.activity_update): BaseActivity() {

    var ver_name: String? = null
    var ver_content: String? = null
    var local_version: String? = null
    var downloadTask: DownloadTask? = null
    /**
     * True from startUpdate until the poll sees the task finish; it picks the button action and
     * the layout used in initView.
     */
    var updating = false
    val APK_URL = URL("http://updates.example/AudioHelper/SLB-A02-4G/慧收助手.apk")

    override fun getLayoutResourceId(): Int {
        return this.layoutResourceId
    }

    override fun initParams(arguments: Bundle?) {
        // A missing extra leaves null, which the string templates below show as the text null.
        this.local_version = this.intent.getStringExtra("local_version")
        this.ver_name = this.intent.getStringExtra("ver_name")
        this.ver_content = this.intent.getStringExtra("ver_content")
    }

    override fun initView(rootView: View) {
        initTitle("版本更新")
        initBack()
        if (!updating) {
            findViewById<LinearLayout>(R.id.ll_download).visibility = View.INVISIBLE
            findViewById<ProgressBar>(R.id.pbHor).progress = 0
            findViewById<QMUIRoundButton>(R.id.btn_update).text = "更新"
        } else {
            findViewById<LinearLayout>(R.id.ll_download).visibility = View.VISIBLE
            findViewById<QMUIRoundButton>(R.id.btn_update).text = "取消"
        }
        findViewById<TextView>(R.id.tv_cur_ver).text = "当前版本：v$local_version"
        findViewById<TextView>(R.id.tv_latest_ver).text = "最新版本：v$ver_name"
        findViewById<TextView>(R.id.tv_ver_content).text = ver_content
        findViewById<QMUIRoundButton>(R.id.btn_update).setOnClickListener {
            if (updating) {
                stopUpdate()
            } else {
                startUpdate()
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        if (updating) {
            stopUpdate()
        }
    }

    // Polls the download task every second and resets the UI once it has finished
    private val mHandler = Handler(Handler.Callback { message ->
        if (message.what == 1 && updating) {
            Log.e("mHandler", "-----mHandler")
            if (downloadTask?.status == AsyncTask.Status.FINISHED) {
                findViewById<ProgressBar>(R.id.pbHor).progress = 0
                findViewById<LinearLayout>(R.id.ll_download).visibility = View.INVISIBLE
                findViewById<QMUIRoundButton>(R.id.btn_update).text = "更新"
                downloadTask = null
                updating = false
            } else {
                // message.target is this handler, so the poll re-arms itself with a one-second
                // gap.
                message.target.sendEmptyMessageDelayed(1, 1000)
            }
        }
        // Returning false lets Handler also call its own handleMessage, which is not overridden
        // here.
        false
    })

    fun startUpdate() {
        // While a task exists a second start is ignored, until the poll has cleared it.
        if (downloadTask != null) {
            return
        }
        findViewById<ProgressBar>(R.id.pbHor).progress = 0
        findViewById<LinearLayout>(R.id.ll_download).visibility = View.VISIBLE
        findViewById<QMUIRoundButton>(R.id.btn_update).text = "取消"
        updating = true
        downloadTask = DownloadTask()
        // These fields are set after construction, so they must all be assigned before execute.
        downloadTask?.progressBar = findViewById<ProgressBar>(R.id.pbHor)
        downloadTask?.context = this
        downloadTask?.url = APK_URL
        downloadTask?.path = Environment.getExternalStorageDirectory().absolutePath +
                "/AudioHelper.apk"
        downloadTask?.execute()
        // Starts the poll at once; it is what later resets updating and downloadTask.
        mHandler.sendEmptyMessage(1)
    }

    fun stopUpdate() {
        // Removes queued poll messages first, so only the one sent below is left pending.
        mHandler.removeCallbacksAndMessages(null)
        // updating stays true here, so the poll keeps running until the cancelled task reports
        // FINISHED.
        downloadTask?.cancel(true)
        // the poll resets the page once the cancelled task has finished
        mHandler.sendEmptyMessage(1)
    }

}
