/*
 * Binds a hardware unit over Bluetooth by finding a peripheral whose name contains BT_NAME_KEY,
 * connecting to it and reading its ID with a custom command. initView asks for permissions, then
 * either shows the system Bluetooth prompt or calls doConnect straight away; onActivityResult
 * calls doConnect once that prompt is accepted. doConnect starts the scan, shows a loading dialog
 * and starts a Handler loop that checks for a matching connected device once a second, while
 * deviceFound connects to matching devices as the scan reports them. Once a device is connected,
 * getDeviceIdFromBt requests the ID and retries after 3 s on failure; on success it opens
 * LoginActivity with the ID and finishes. Dismissing the dialog stops the scan and clears pending
 * Handler messages, which ends the loop.
 */
package com.zalleto.thinkark.audiohelper.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Toast
import com.jieli.aimate.bluetooth.BluetoothClient
import com.jieli.aimate.bluetooth.connect.BluetoothConnectController
import com.jieli.aimate.utils.ContextUtil
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.bean.base.CommandWithParamAndResponse
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback
import com.jieli.bluetooth.utils.BluetoothUtil
import com.jieli.bluetooth.utils.CommandBuilder
import com.jieli.component.Logcat
import com.jieli.component.utils.ToastUtil
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.tbruyelle.rxpermissions.RxPermissions
import com.zalleto.thinkark.audiohelper.R
import com.zalleto.thinkark.audiohelper.base.BaseActivity
import com.zalleto.thinkark.audiohelper.utils.BluetoothManager
import android.bluetooth.BluetoothDevice

/**
 * 设备绑定
 */
class RecDeviceActivity(private val layoutResourceId: Int = R.layout.activity_rec_device) : BaseActivity() {
    private val BT_NAME_KEY = "BT-WIFI888"
    /**
     * Passed as EXTRA_DISCOVERABLE_DURATION, so it is a number of seconds.
     */
    private val BLUETOOTH_DISCOVERABLE_DURATION = 250    // 申请可检测的时间
    private val REQUEST_CODE_BLUETOOTH_ON = 1313    // 请求打开蓝牙的请求码
    /**
     * Assigned in the init block; message 1 drives the polling loop shared by doConnect and
     * getDeviceIdFromBt.
     */
    private var mHandler: Handler
    private var mFreq = 0
    private var mBluetoothConnectController: BluetoothConnectController? = null
    var tipDialog: QMUITipDialog? = null
    override fun getLayoutResourceId(): Int {
        return layoutResourceId
    }

    override fun initView(rootView: View) {
        initTitle("设备绑定")
        initBack()
        requestPermissions()
        if (BluetoothManager.isBluetoothSupported() && !BluetoothManager.isBluetoothEnabled()) {
            // 如果设备支持蓝牙 但是没打开蓝牙 申请打开
            turnOnBluetooth()
        } else {
            doConnect()
        }
    }
    override fun initParams(arguments: Bundle?) {
    }

    /**
     * The controller is built before super.onCreate; every later use goes through ?. and is
     * skipped while it is null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        ContextUtil.setContext(this)
        ToastUtil.init(this)
        mBluetoothConnectController = BluetoothConnectController(this)
        super.onCreate(savedInstanceState)
    }


    /**
     * The controller is nulled before the dialog is dismissed, so the dismiss listener's stopScan
     * does nothing here, but pending Handler messages are still cleared.
     */
    override fun onDestroy() {
        mBluetoothConnectController!!.release()
        mBluetoothConnectController = null
        super.onDestroy()
        tipDialog?.dismiss()
    }

    /**
     * On message 1 a connected device leads to an ID request, and the reply callbacks schedule any
     * retry; otherwise the check is posted again in 1000 ms.
     */
    init {
        // 每秒检查一次蓝牙设备是否已连接，连接上后再获取设备ID
        mHandler = Handler(Handler.Callback { msg ->
            when (msg.what) {
                1 -> if (deviceIsConnected()) {
                    getDeviceIdFromBt()
                } else {
                    msg.target.sendEmptyMessageDelayed(1, 1000)
                }
            }
            false
        })
    }
    // 请求权限
    private fun requestPermissions() {
        // requestEach reports one result per permission asynchronously, so initView goes on to
        // scanning without waiting for these answers.
        RxPermissions(this).requestEach(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            "android.permission.CHANGE_WIFI_STATE"
        ).subscribe { permission ->
            // 将权限名字打印
            when {
                permission.granted -> {
                    //权限允许
                    Log.e("123", permission.name)
                }
                // Denied but still askable; the else branch covers permanent denial, where only
                // the settings screen can grant it.
                permission.shouldShowRequestPermissionRationale -> {
                    //权限拒绝
                    Log.d("123", permission.name)
                    Toast.makeText(applicationContext, "您拒绝了权限，无法进行配置" + permission.name, Toast.LENGTH_SHORT).show()
                }
                else -> {
                    Log.e("123", permission.name)
                    Toast.makeText(applicationContext, "您拒绝了权限，请到设置界面打开该软件权限" + permission.name, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    // 判断蓝牙是否连接上
    private fun deviceIsConnected(): Boolean {
        // No controller or no connected device gives false; the name match is a case-insensitive
        // substring, so "bt-wifi888-a1" matches.
        val device = mBluetoothConnectController?.connectedDevice ?: return false
        val name = device.name
        return name.contains(BT_NAME_KEY, ignoreCase = true)
    }
    // 通过蓝牙获得设备ID
    private fun getDeviceIdFromBt() {
        // toByteArray encodes with UTF-8, giving a one-byte payload.
        val cmd = "\u0002"
        BluetoothClient.getInstance().sendCommandAsync(CommandBuilder.buildCustomCmd(cmd.toByteArray()), object : CommandCallback {
            override fun onCommandResponse(cmd: CommandBase) {
                Logcat.e(tag, "从蓝牙获取设备ID:$cmd")
                var deviceId: String? = null
                // Only status 0 is read as success; any other status leaves deviceId null and
                // falls through to the 3 s retry.
                if (cmd.status == 0) {
                    val cmdWithParam = cmd as CommandWithParamAndResponse
                    if (cmdWithParam.response == null) {
                        mHandler.sendEmptyMessageDelayed(1, 3000)
                        return
                    }
                    val resp = cmdWithParam.response
                    val bytes = resp.rawData
                    deviceId = ""
                    // Each byte becomes one char, so bytes 0x41 0x42 give "AB". An empty rawData
                    // gives "", which still counts as a result.
                    for (aByte in bytes) {
                        deviceId += aByte.toChar();
                    }

                }
                if(deviceId != null){
                    // Dismissing fires the listener set in doConnect, which stops the scan and
                    // clears queued polls before navigating away.
                    tipDialog!!.dismiss();
                    Toast.makeText(applicationContext, "获取到设备ID是" + deviceId, Toast.LENGTH_SHORT).show()
                    //跳转到登陆页面 并携带设备号
                    val intent = Intent(this@RecDeviceActivity, LoginActivity::class.java);
                    intent.putExtra("type", 1);
                    intent.putExtra("device_no", deviceId);
                    startActivity(intent);
                    finish()

                } else {
                    mHandler.sendEmptyMessageDelayed(1, 3000)
                }

            }

            // After an error the retry goes back through message 1, so the connection is checked
            // again before the next request.
            override fun onErrCode(error: BaseError) {
                mHandler.sendEmptyMessageDelayed(1, 3000)
            }
        })
    }
    private fun doConnect() {
        // 扫描蓝牙设备 获得设备ID
        tipDialog = QMUITipDialog.Builder(this)
            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
            .setTipWord("正在获取设备ID")
            .create()
        // This cleanup also runs when the user dismisses the loading dialog, which abandons the
        // search.
        tipDialog?.setOnDismissListener { dialog ->
            mBluetoothConnectController?.stopScan()
            mHandler.removeCallbacksAndMessages(null)
            dialog.dismiss()
        }
        mBluetoothConnectController?.startScan()
        tipDialog?.show()
        // Clearing first keeps a second doConnect call from running two polling chains at once.
        mHandler.removeCallbacksAndMessages(null)
        mHandler.sendEmptyMessage(1)

    }
    // 开启蓝牙
    private fun turnOnBluetooth() {
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // This replaces the enable action. The system prompt for discoverability also turns
        // Bluetooth on if it is off.
        intent.action = BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE
        intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, BLUETOOTH_DISCOVERABLE_DURATION)
        startActivityForResult(intent, REQUEST_CODE_BLUETOOTH_ON)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_BLUETOOTH_ON) {
            // For a discoverable request the result code is the granted duration, for example 250,
            // not RESULT_OK, so only cancellation is rejected.
            if (resultCode != Activity.RESULT_CANCELED) {
                doConnect()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
    /**
     * Devices with no name or a non-matching name are ignored. A match that is already connected
     * is left alone; otherwise the current connection is dropped before the new one is made.
     */
    override  fun deviceFound(device: BluetoothDevice) {
        Log.e(tag, "add by deviceFound-------"+device.name)
        if (device.name?.contains(BT_NAME_KEY, ignoreCase = true) == true)
        {
            val connectedDevice = mBluetoothConnectController?.connectedDevice
            if (connectedDevice != null) {
                if (BluetoothUtil.deviceEquals(connectedDevice, device)) {
                    return
                }
                mBluetoothConnectController?.disconnectToDevice()
            }
            mBluetoothConnectController?.connectToDevice(device)
        }
    }
}
