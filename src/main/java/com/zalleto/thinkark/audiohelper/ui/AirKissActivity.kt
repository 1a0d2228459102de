/*
 * Sends Wi-Fi credentials to a device through SmartConfig while BindUtil waits for the device to
 * report itself, then opens LoginActivity with the reported device number. initView requests
 * permissions, wires the connect button, builds the BindUtil listener and pre-fills the SSID from
 * the current connection. onConnectBtnClick starts SmartConfig and BindUtil, shows a loading
 * dialog and arms a Handler timeline: a warning after 20 s, then an error 40 s later. The dialog's
 * dismiss listener stops config and bindUtil and clears pending messages, so every path that
 * dismisses the dialog ends the attempt.
 */
package com.zalleto.thinkark.audiohelper.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Toast
import com.lanbelix.smartconfig.SmartConfig
import com.lanbelix.smartconfig.WifiAdmin
import com.mtc.bindutil.BindUtil
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.zalleto.thinkark.audiohelper.R
import com.zalleto.thinkark.audiohelper.base.BaseActivity
import com.zalleto.thinkark.audiohelper.base.Contract
import com.zalleto.thinkark.audiohelper.delegate.Preference
import com.tbruyelle.rxpermissions.Permission
import com.tbruyelle.rxpermissions.RxPermissions
import kotlinx.android.synthetic.main.activity_air_kiss.*
import rx.functions.Action1

class AirKissActivity(private val layoutResourceId: Int = R.layout.activity_air_kiss) : BaseActivity() {
    override fun getLayoutResourceId(): Int = layoutResourceId
    /**
     * Null until the first connect click; a new dialog is built on each click.
     */
    var tipDialog: QMUITipDialog? = null
    var config: SmartConfig? = null
    private var bindUtil: BindUtil? = null
    /**
     * Read and written through the Preference delegate under Contract.Setting.WIFI_SSID,
     * defaulting to an empty string.
     */
    private var wifiSSID: String by Preference(this, Contract.Setting.WIFI_SSID, "")
    /**
     * Message 1 shows the warning and schedules message 2 after 40 s (2 * 20 * 1000 ms); message 2
     * swaps the warning for the error text and dismisses the dialog, which stops config and
     * bindUtil. Returning false lets the Handler's own handleMessage run as well.
     */
    private var mHandler: Handler = Handler(Handler.Callback {
        when {
            it.what == 1 -> {
                // The visibility check stops a repeated message 1 from scheduling a second message
                // 2.
                if (tv_airkiss_warn.visibility != View.VISIBLE) {
                    tv_airkiss_warn.visibility = View.VISIBLE
                    it.target.sendEmptyMessageDelayed(2, (2 * 20 * 1000).toLong())
                }
            }
            it.what == 2 -> {
                tv_airkiss_warn.visibility = View.GONE
                tv_airkiss_error.visibility = View.VISIBLE
                if (tipDialog != null) {
                    tipDialog!!.dismiss()
                }
            }
        }
        false
    })

    /**
     * Frequency of the current Wi-Fi connection, read only on Lollipop and later; it stays 0
     * otherwise and is passed to SmartConfig.start.
     */
    private var mFreq: Int = 0

    override fun initParams(arguments: Bundle?) {

    }

    override fun initView(rootView: View) {
        initTitle("设备连接WIFI")
        initBack()
        requestPermissions()
        connectButton.setOnClickListener {
            onConnectBtnClick()
        }
        bindUtil = BindUtil(this, object : BindUtil.Listener {
            override fun onDetectedDevice(ip: String?, device_no: String?) {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        // Dismissing also triggers the dismiss listener, so sending and binding
                        // stop once a device reports.
                        tipDialog!!.dismiss()
                        Toast.makeText(applicationContext, "获取到设备ID是" + device_no, Toast.LENGTH_SHORT).show()
                        // Only a non-null device number saves the SSID and moves on; LoginActivity
                        // receives type 1 and device_no, and this screen finishes.
                        if (device_no != null) {
                            wifiSSID = ssidEditText.text.toString()
                            val intent = Intent(this@AirKissActivity,LoginActivity::class.java)
                            intent.putExtra("type",1)
                            intent.putExtra("device_no",device_no)
                            startActivity(intent)
                            finish()


                        }
                    }
                })
            }
        })
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (!wifiManager.isWifiEnabled) {
            wifiManager.isWifiEnabled = true
        }
        // 读取已保存的wifi配置列表
        wifiManager.configuredNetworks
        val connectionInfo = wifiManager.connectionInfo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mFreq = connectionInfo.frequency
        }
        //判断是否需要配网,开启wifi功能
        val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        val wifiAdmin = WifiAdmin(this)
        // Pre-fills only when Wi-Fi is connected and the SSID is known; the field is then locked
        // so the SSID sent is the current network's.
        if (wifiNetworkInfo.isConnected && wifiAdmin.ssid != WifiManager.UNKNOWN_SSID) {
            wifiAdmin.openWifi()
            var ssid: String = wifiAdmin.ssid
            // Drops the first and last characters, so a quoted SSID such as "Home" becomes Home.
            ssid = ssid.substring(1, ssid.length - 1)
            ssidEditText.setText(ssid)
            ssidEditText.isEnabled = false
        }
    }

    fun onConnectBtnClick() {
        tipDialog = QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在加载")
                .create()
        if (tipDialog != null) {
            // Set before the empty-field check, so a click that returns early still leaves a
            // listener on a dialog that is never shown.
            tipDialog!!.setOnDismissListener { dialog ->
                if (config != null) {
                    config!!.stop()
                }
                if (bindUtil != null) {
                    bindUtil!!.stopBind()
                }
                mHandler.removeCallbacksAndMessages(null)
                dialog.dismiss()
            }
        }
        val ssid = ssidEditText.text.toString()
        val password = passwordEditText.text.toString()
        // Both fields are required; returning here leaves config, bindUtil and the timers
        // unchanged.
        if (ssid.isEmpty() || password.isEmpty()) {
            Toast.makeText(applicationContext, "请输入wifi密码", Toast.LENGTH_LONG).show()
            return
        }
        config = SmartConfig()
        if (config != null) {
            // onComplete only hides both status texts; the dialog stays open until a device
            // reports or message 2 fires.
            config!!.init(this, object : SmartConfig.Listener {
                override fun onComplete() {
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            tv_airkiss_warn.visibility = View.GONE
                            tv_airkiss_error.visibility = View.GONE
                        }
                    })
                }
            })
        }
        Toast.makeText(applicationContext, "ssid=$ssid password=$password", Toast.LENGTH_SHORT).show()
        if (config != null) {
            config!!.start(ssid, password, null, mFreq)
        }
        if (bindUtil != null) {
            bindUtil!!.startBind()
        }
        if (tipDialog != null) {
            tipDialog!!.show()
        }
        tv_airkiss_warn.visibility = View.GONE
        tv_airkiss_error.visibility = View.GONE
        // Clears timers from an earlier attempt, so a retry restarts the full 20 s + 40 s
        // timeline.
        mHandler.removeCallbacksAndMessages(null)
        mHandler.sendEmptyMessageDelayed(1, (20 * 1000).toLong())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here runs the dismiss listener, which stops config and bindUtil.
        if (tipDialog != null) {
            tipDialog!!.dismiss()
        }
    }

    /**
     * Each permission is reported separately; a denial only logs and shows a toast, and the
     * connect flow is not blocked.
     */
    private fun requestPermissions() {
        RxPermissions(this)
                .requestEach(Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CHANGE_WIFI_STATE)
                .subscribe(object : Action1<Permission> {
                    override fun call(permission: Permission) {
                        if (permission.granted) {
                            Log.e("123", permission.name)
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            Log.d("123", permission.name)
                            Toast.makeText(applicationContext,"您拒绝了权限，无法进行配置" + permission.name,Toast.LENGTH_SHORT).show()
                        } else {
                            Log.e("123", permission.name)
                            Toast.makeText(applicationContext,"您拒绝了权限，请到设置界面打开该软件权限" + permission.name,Toast.LENGTH_SHORT).show()

                        }
                    }
                })
    }

    /**
     * Picks the source by API level: up to O and exactly P use WifiInfo.ssid, with quotes removed
     * from KitKat on; O_MR1 uses the active network's extraInfo without quotes. Any other level,
     * or O_MR1 with no connected network or no extraInfo, returns "unknown id".
     */
    fun getWIFISSID(activity: Activity): String {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            val mWifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val info = mWifiManager.connectionInfo
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                return info.ssid
            else
                return info.ssid.replace("\"", "")
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            val connectivityManager = activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo?.isConnected == true) {
                if (networkInfo.extraInfo != null) {
                    return networkInfo.extraInfo.replace("\"", "")
                }
            }
        }
        return "unknown id"
    }

}
