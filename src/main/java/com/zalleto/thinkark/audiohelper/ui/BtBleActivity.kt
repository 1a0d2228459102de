/*
 * Hands Wi-Fi credentials to a Bluetooth device and then binds it. A button click may first ask
 * the system to turn Bluetooth on; doConnect then starts a Bluetooth scan and a BindUtil bind,
 * shows a loading dialog and starts Handler messages. deviceFound connects to any device whose
 * name contains BT_NAME_KEY, while message 3 polls each second until such a device is connected
 * and then sends the SSID and password as a custom command. When BindUtil reports a device number,
 * the SSID is saved and LoginActivity opens; dismissing the loading dialog stops scan, bind and
 * all pending messages.
 */
package com.zalleto.thinkark.audiohelper.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.lanbelix.smartconfig.WifiAdmin
import com.jieli.aimate.bluetooth.BluetoothClient
import com.jieli.aimate.bluetooth.connect.BluetoothConnectController
import com.jieli.aimate.utils.ContextUtil
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback
import com.jieli.bluetooth.utils.BluetoothUtil
import com.jieli.bluetooth.utils.CommandBuilder
import com.jieli.component.Logcat
import com.jieli.component.utils.ToastUtil
import com.mtc.bindutil.BindUtil
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import com.zalleto.thinkark.audiohelper.R
import com.zalleto.thinkark.audiohelper.base.BaseActivity
import com.zalleto.thinkark.audiohelper.base.Contract
import com.zalleto.thinkark.audiohelper.delegate.Preference
import com.zalleto.thinkark.audiohelper.utils.BluetoothManager
import com.tbruyelle.rxpermissions.Permission
import com.tbruyelle.rxpermissions.RxPermissions

import rx.functions.Action1

/**
 * layoutResId defaults to activity_bt_ble and is handed back by getLayoutResourceId.
 */
class BtBleActivity(private val layoutResId:Int=R.layout.activity_bt_ble) : BaseActivity() {

    private var bindUtil:BindUtil?=null
    /**
     * Built at the end of initView and only shown by message 2, so initView must have run before
     * any timeout fires.
     */
    lateinit var dialog: QMUIDialog

    /**** JieLiRelated */
    private var mBluetoothConnectController: BluetoothConnectController? = null

    /**
     * Recreated on every doConnect; its dismiss listener is the one place that stops scanning,
     * binding and the Handler messages.
     */
    var tipDialog: QMUITipDialog?=null

    /**
     * Matched as a case-insensitive substring of the device name, both when choosing a device to
     * connect and when checking the connection.
     */
    private val BT_NAME_KEY = "BT-WIFI888"
    /**
     * Seconds of discoverability requested from the system in turnOnBluetooth.
     */
    private val BLUETOOTH_DISCOVERABLE_DURATION = 250
    private val REQUEST_CODE_BLUETOOTH_ON = 1313
    /**
     * Read and written through the Preference delegate under Contract.Setting.WIFI_SSID, with ""
     * as the default.
     */
    private var wifiSSID by Preference(this, Contract.Setting.WIFI_SSID,"")

    override fun initParams(arguments: Bundle?) {


    }


    /**
     * Message codes: 1 shows a warning, 2 reports failure, 3 polls the Bluetooth connection.
     * Returning false passes each message on to the Handler's own handleMessage, which does
     * nothing here.
     */
    private var mHandler: Handler = Handler(Handler.Callback { msg ->
        if (msg.what == 1) {
            val tvWarn = findViewById<TextView>(R.id.tv_airkiss_warn)
            // The visibility check keeps a repeated message 1 from scheduling a second failure
            // message.
            if (tvWarn.visibility != View.VISIBLE) {
                findViewById<TextView>(R.id.tv_airkiss_warn).visibility = View.VISIBLE
                // The failure message follows 40 s after the warning, which is 60 s after
                // doConnect.
                msg.target.sendEmptyMessageDelayed(2, 40000)
            }
        } else if (msg.what == 2) {
            findViewById<TextView>(R.id.tv_airkiss_warn).visibility = View.GONE
            findViewById<TextView>(R.id.tv_airkiss_error).visibility = View.VISIBLE
            // Dismissing runs the listener set in doConnect, which also clears any pending poll
            // messages.
            tipDialog?.dismiss()
            //检查WIFI设置
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Wi-Fi is switched on if it is off before the connection info is read.
            if (!wifiManager.isWifiEnabled) {
                wifiManager.isWifiEnabled = true
            }
            val wifiInfo = wifiManager.connectionInfo
            // The frequency is in MHz. 2.4 GHz channels lie below 2500, so a connection at 5180
            // shows the 5G warning dialog.
            if (wifiInfo.frequency > 2500) {
                //弹窗
                dialog.show()
            }
        } else if (msg.what == 3) {
            // Polling continues every second with no limit of its own; only the dismiss listener
            // or a successful send ends it.
            if (deviceIsConnected()) {
                sendWifiParamsToDevice()
            } else {
                msg.target.sendEmptyMessageDelayed(3, 1000)
            }
        }
        false
    })

    override fun getLayoutResourceId(): Int {
        return layoutResId
    }

    override fun initView(rootView: View) {
        initTitle("设备连接WIFI")
        initBack()
        requestPermissions()
        findViewById<QMUIRoundButton>(R.id.connectButton).setOnClickListener {
            onConnectBtnClick()
        }
        // The bind callback switches to the UI thread before touching views.
        bindUtil=BindUtil(this, object : BindUtil.Listener {
            override fun onDetectedDevice(hostname: String?, deviceNo: String?) {
                runOnUiThread {
                    //获取到设备信息完成设备的绑定操作
                    tipDialog!!.dismiss()
                    Toast.makeText(
                        applicationContext,
                        "获取到设备ID是$deviceNo",
                        Toast.LENGTH_SHORT
                    ).show()
                    // A null device number only dismisses the loading dialog, so the user stays on
                    // this screen.
                    if (deviceNo != null) {
                        val ssid=findViewById<EditText>(R.id.ssidEditText).text.toString()
                        // The SSID is saved from the text field, so a typed name is stored as well
                        // as a detected one.
                        wifiSSID=ssid
                        val intent= Intent(this@BtBleActivity,LoginActivity::class.java)
                        intent.putExtra("type",1)
                        intent.putExtra("device_no",deviceNo)
                        startActivity(intent)
                        this@BtBleActivity.finish()

                    }
                }
            }
        })

        val mConnectivityManager: ConnectivityManager
        var mNetworkInfo: NetworkInfo

        //通过系统服务获取连接管理器
        mConnectivityManager =
            getApplicationContext().getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        //通过连接管理器获得WIFI网络信息
        mNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!!

        val wifiAdmin = WifiAdmin(this)
        // When Wi-Fi is connected, the field is filled with the current SSID and locked; otherwise
        // it is cleared for the user to type.
        if (mNetworkInfo.isConnected && wifiAdmin.ssid != WifiManager.UNKNOWN_SSID) {
            wifiAdmin.openWifi()
            val ssid = wifiAdmin.ssid
            // The first and last characters are dropped, which expects the quoted form: "Home" in
            // quotes becomes Home.
            val unquotedSsid =
                ssid.substring(1, ssid.length - 1)
            findViewById<EditText>(R.id.ssidEditText).setText(unquotedSsid)
            findViewById<EditText>(R.id.ssidEditText).isEnabled = false
        } else {
            findViewById<EditText>(R.id.ssidEditText).setText("")
            findViewById<EditText>(R.id.ssidEditText).hint = "请输入网络名称"
            findViewById<EditText>(R.id.ssidEditText).isEnabled = true
        }

        // Only built here; message 2 shows it after a 5 GHz connection is detected.
        dialog= QMUIDialog.MessageDialogBuilder(this)
            .setTitle("提示")
            .setMessage("您选择了一个5G频段的WIFI当前设备不支持5G频段WIFI，请选择2.4G频段WIFI！！！")
            .addAction(
                "确定"
            ) { dialog, index ->
                dialog.dismiss()
            }
            .create(R.style.QMUI_Dialog)



    }

    /***** JieLiRelated */
    private fun doConnect() {

        this.tipDialog = QMUITipDialog.Builder(this)
            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
            .setTipWord("正在加载")
            .create()
        if (tipDialog != null) {
            tipDialog!!.setOnDismissListener { di: DialogInterface ->
                mBluetoothConnectController?.stopScan()
                bindUtil?.stopBind()
                mHandler.removeCallbacksAndMessages(null)
                di.dismiss()
            }
        }

        val ssid=findViewById<EditText>(R.id.ssidEditText).text.toString()
        val password=findViewById<EditText>(R.id.passwordEditText).text.toString()
        // An empty SSID returns before any scan, bind or message starts.
        if (ssid.isEmpty()){
            Toast.makeText(applicationContext, "请输入网络名称", Toast.LENGTH_LONG).show()
            return
        }
        Toast
            .makeText(
                applicationContext,
                "ssid=$ssid password=$password",
                Toast.LENGTH_SHORT
            )
            .show()
        // The scan and the bind run together. Old messages are removed before scheduling, so a
        // repeated click restarts the 20 s warning timer and leaves only one polling chain.
        mBluetoothConnectController?.startScan()
        bindUtil?.startBind()
        tipDialog?.show()
        findViewById<TextView>(R.id.tv_airkiss_warn).visibility = View.GONE
        findViewById<TextView>(R.id.tv_airkiss_error).visibility = View.GONE
        mHandler.removeCallbacksAndMessages(null)
        /** 超时提示 */
        mHandler.sendEmptyMessageDelayed(1, 20000)
        mHandler.sendEmptyMessage(3)
    }

    private fun turnOnBluetooth() {
        val bluetoothEnable =
            Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // The action is replaced, so the system is asked to make the device discoverable for
        // BLUETOOTH_DISCOVERABLE_DURATION seconds, which also turns Bluetooth on.
        bluetoothEnable.action = BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE
        bluetoothEnable.putExtra(
            BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
            BLUETOOTH_DISCOVERABLE_DURATION
        )
        startActivityForResult(bluetoothEnable, REQUEST_CODE_BLUETOOTH_ON)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_BLUETOOTH_ON) {
            // For a discoverability request the result code is the granted duration, not
            // RESULT_OK, so only a cancel is rejected.
            if (resultCode != Activity.RESULT_CANCELED) {
                doConnect()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun onConnectBtnClick() {
        // Without Bluetooth support, or with it already on, connecting starts straight away.
        if (BluetoothManager.isBluetoothSupported() && !BluetoothManager.isBluetoothEnabled()) {
            turnOnBluetooth()
        } else {
            doConnect()
        }
    }

    private fun deviceIsConnected(): Boolean {
        val device = mBluetoothConnectController?.connectedDevice
            ?: return false
        return device.name.contains(BT_NAME_KEY, true)

    }


    private fun sendWifiParamsToDevice() {
        val ssid=findViewById<EditText>(R.id.ssidEditText).text.toString()
        val password=findViewById<EditText>(R.id.passwordEditText).text.toString()
        val command =
            "\u0001$ssid&&$password".toByteArray() //加入协议头
        BluetoothClient.getInstance().sendCommandAsync(
            CommandBuilder.buildCustomCmd(
                command
            ), object : CommandCallback {
                override fun onCommandResponse(commandBase: CommandBase) {
                    // A response is only logged; the flow goes on when BindUtil detects the
                    // device.
                    Logcat.e(tag, "向设备发送WIFI参数:$commandBase")
                }

                override fun onErrCode(baseError: BaseError) {
                    // On error, message 3 fires again after 1 s. It re-checks the connection and
                    // resends.
                    mHandler.sendEmptyMessageDelayed(3, 1000)
                }
            })
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The shared context and toast helper are set before the controller is constructed.
        ContextUtil.setContext(this)
        ToastUtil.init(this)
        mBluetoothConnectController = BluetoothConnectController(this)
    }

    override fun onDestroy() {
        mBluetoothConnectController!!.release()
        mBluetoothConnectController=null
        super.onDestroy()
        // Dismissing after the controller is nulled still runs the dismiss listener; its
        // controller call then does nothing, but binding is stopped and messages are removed.
        tipDialog?.dismiss()
    }

    private fun requestPermissions() {
        RxPermissions(this)
            .requestEach(
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CHANGE_WIFI_STATE
            )
            .subscribe(object : Action1<Permission> {
                override fun call(permission: Permission) {
                    // Denied permissions only produce a toast; connecting is not blocked.
                    if (permission.granted) {
                        // 用户已经同意该权限
                        Log.e("123", permission.name)
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        // 用户拒绝了该权限，没有选中『不再询问』（Never ask again）,那么下次再次启动时，还会提示请求权限的对话框
                        Log.d("123", permission.name)
                        Toast.makeText(
                            applicationContext,
                            "您拒绝了权限，无法进行配置" + permission.name,
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    } else {
                        // 用户拒绝了该权限，并且选中『不再询问』
                        Log.e("123", permission.name)
                        Toast.makeText(
                            applicationContext,
                            "您拒绝了权限，请到设置界面打开该软件权限" + permission.name,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
    }

    fun getWIFISSID(activity: Activity): String? {
        val ssid = "unknown id"
        // On API 27 and 29 and above, only 27 reads the SSID from the active network's extraInfo,
        // and the others return "unknown id". API 26 and below, and 28, read WifiManager; below 19
        // the quotes are kept.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && Build.VERSION.SDK_INT != Build.VERSION_CODES.P) { //28对应9.0
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                val connManager = activity.applicationContext
                    .getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = connManager.activeNetworkInfo
                if (networkInfo?.isConnected == true && networkInfo.extraInfo != null) {
                    return networkInfo.extraInfo.replace("\"", "")
                }
            }
            return ssid
        }
        val mWifiManager =
            activity.applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        val info = mWifiManager.connectionInfo
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            info.ssid
        } else info.ssid.replace("\"", "")
    }

    override fun deviceFound(device: BluetoothDevice) {
        Log.e(tag, "add by deviceFound-------" + device.name)
        // Devices with a null name are skipped by the safe call.
        if (device.name?.contains(BT_NAME_KEY,true) == true) {
            val connectedDevice = mBluetoothConnectController?.connectedDevice
            if (connectedDevice != null) {
                // If the same device is already connected, nothing is done; a different connected
                // device is disconnected before connecting to the new one.
                if (BluetoothUtil.deviceEquals(connectedDevice, device)) {
                    return
                }
                mBluetoothConnectController?.disconnectToDevice()
            }
            mBluetoothConnectController?.connectToDevice(device)
        }
    }

    /**
     * These controller callbacks only log.
     */
    override fun showConnectingDialog() {
        Logcat.e(tag, "------------showConnectingDialog-----------")
    }

    override fun hideConnectingDialog() {
        Logcat.e(tag, "------------hideConnectingDialog-----------")
    }

    override fun onDeviceConnectionStateChange(device: BluetoothDevice, state: Boolean) {
        Log.e(tag, "add by connectionchange-------" + device.name)

    }


}
