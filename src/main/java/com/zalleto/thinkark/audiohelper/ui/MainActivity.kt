/*
 * Hosts the home screen of a helper app that pairs with a bound device: it shows the bound device
 * id, gates device features behind a bind prompt, and opens system settings pages. On creation it
 * keeps a partial wake lock, requests permissions, starts the two notification monitor services
 * and starts two background checks. One check fetches a remote version file and the other looks up
 * SIM-card expiry. Both checks run on their own threads; the expiry results come back through
 * `mHandler` as `Message`s, and `onMessageEvent` switches the bind UI when EventBus bind events
 * arrive.
 */
package com.zalleto.thinkark.audiohelper.ui

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.PowerManager
import android.os.PowerManager.WakeLock
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.zalleto.thinkark.audiohelper.R
import com.zalleto.thinkark.audiohelper.base.BaseActivity
import com.zalleto.thinkark.audiohelper.base.Contract
import com.zalleto.thinkark.audiohelper.delegate.Preference
import com.zalleto.thinkark.audiohelper.event.MessageEvent
import com.zalleto.thinkark.audiohelper.model.Alarm
import com.zalleto.thinkark.audiohelper.model.User
import com.zalleto.thinkark.audiohelper.notification.NotificationMonitorService
import com.zalleto.thinkark.audiohelper.service.NotificationCollectorMonitorService
import com.zalleto.thinkark.audiohelper.utils.CardInfo
import com.zalleto.thinkark.audiohelper.utils.MobileInfoUtils
import com.zalleto.thinkark.audiohelper.utils.UpdateUtils
import com.tbruyelle.rxpermissions.RxPermissions
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.Callback

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.text.Charsets

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import com.google.gson.Gson
import com.zalleto.thinkark.audiohelper.model.BaseRequest
import com.zalleto.thinkark.audiohelper.utils.NaviDebug
import okhttp3.Call
import okhttp3.Response

/**
 * Because the only constructor parameter has a default, Kotlin also generates the no-argument
 * constructor the platform needs to create the activity, so instances normally use
 * `R.layout.activity_main`.
 */
class MainActivity(private val layoutResourceId: Int = R.layout.activity_main) : BaseActivity() {

    /**
     * Returns the layout chosen at construction; `BaseActivity` presumably inflates it before
     * calling `initView`.
     */
    override fun getLayoutResourceId(): Int {
        return layoutResourceId
    }

    override fun initParams(bundle: Bundle?) {

    }

    /**
     * Bound device id, read and written through the `Preference` delegate under
     * `Contract.Setting.DEVICE`. An empty string means no device is bound, which `initView`,
     * `deviceBinded` and the recharge check all rely on.
     */
    private var bindDevice: String by Preference(this, Contract.Setting.DEVICE, "")

    private var user: User? = null
    private var wakeLock: WakeLock? = null

    /**
     * Stored user, defaulting to a fresh `User()` when nothing is saved; `deviceBinded` and
     * `sendTestMsg` read its `user_id`.
     */
    private var mUser: User by Preference(this, Contract.User.USER, User())
    private var wifiSSID: String by Preference(this, Contract.Setting.WIFI_SSID, "")
    private var mAlarm: Alarm by Preference(this, Contract.Setting.ALARM, Alarm())

    lateinit var bindDialog: QMUIDialog
    lateinit var unbindDialog: QMUIDialog
    lateinit var expireDialog: QMUIDialog
    lateinit var expireWarnDialog: QMUIDialog

    /**
     * Package names whose system app-details pages the two settings buttons open, built as
     * `package:<name>` URIs.
     */
    val WECHAT_PKG_NAME = "com.tencent.mm"
    val ALIPAY_PKG_NAME = "com.eg.android.AlipayGphone"

    override fun initView(rootView: View) {
        // Registration comes first so bind and unbind events posted while this screen lives reach
        // `onMessageEvent`; `onDestroy` undoes it.
        EventBus.getDefault().register(this)
        acquireWakeLock()
        requestPermissions()
        val title = resources.getString(R.string.app_name)
        initTitle(title)
        // The four `lateinit` dialogs must be built here, before any click listener, the bind
        // check below or the handler can call `show()`, or access would throw.
        unbindDialog = QMUIDialog.MessageDialogBuilder(this)
            .setTitle("确认")
            .setMessage("确定要解绑设备?")
            .addAction("取消") { dialog, index ->
                unbindDialog.dismiss()
            }
            .addAction("确定") { dialog, index ->
                unbindDialog.dismiss()
                // Confirming unbind hands off to `LoginActivity` with `type` 2; this dialog does
                // not clear `bindDevice` itself.
                val intent = Intent(this@MainActivity, LoginActivity::class.java)
                intent.putExtra("type", 2)
                startActivity(intent)
            }.create(R.style.QMUI_Dialog)

        bindDialog = QMUIDialog.MessageDialogBuilder(this)
            .setTitle("未绑定设备")
            .setMessage("尚未绑定相关设备，是否去绑定？")
            .addAction("取消") { dialog, index ->
                bindDialog.dismiss()
            }
            .addAction("确定") { dialog, index ->
                bindDialog.dismiss()
                startActivity(Intent(this@MainActivity, RecDeviceActivity::class.java))
            }.create(R.style.QMUI_Dialog)

        expireDialog = QMUIDialog.MessageDialogBuilder(this)
            .setTitle("流量已用光")
            .setMessage("流量已用光，请充值！")
            .addAction("我再想想") { dialog, index ->
                expireDialog.dismiss()
            }
            .addAction("现在就去") { dialog, index ->
                expireDialog.dismiss()
                startActivity(Intent(this@MainActivity, RechargeActivity::class.java))
            }
            .create(R.style.QMUI_Dialog)

        expireWarnDialog = QMUIDialog.MessageDialogBuilder(this)
            .setTitle("流量不足一个月")
            .setMessage("流量不足一个月，请及时充值！")
            .addAction("我再想想") { dialog, index ->
                expireWarnDialog.dismiss()
            }
            .addAction("现在就去") { dialog, index ->
                expireWarnDialog.dismiss()
                startActivity(Intent(this@MainActivity, RechargeActivity::class.java))
            }
            .create(R.style.QMUI_Dialog)

        // The bound/unbound branch picks the bind button's icon and click action from whether the
        // stored device id is empty.
        user = mUser
        if (bindDevice.isEmpty()) {
            unbindInit()
            tv_device_id.text = resources.getString(R.string.main_tool_device_id_title)
        } else {
            bindInit()
            tv_device_id.text = resources.getString(R.string.main_tool_device_id_title) + ":" + bindDevice
        }

        // Opens the system notification-listener access page by its action string.
        iv_main_tool_notification_right.setOnClickListener {
            startActivity(
                Intent(
                    "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"
                )
            )
        }

        // Targets the settings app's installed-app details screen directly by component, with a
        // `package:` URI naming this app.
        iv_main_tool_app_manage.setOnClickListener {
            val intent = Intent(
                "android.settings.APPLICATION_DETAILS_SETTINGS"
            )
            intent.component =
                ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails")
            intent.data = Uri.parse("package:" + packageName)
            startActivity(intent)
        }

        iv_main_tool_wechat_setting.setOnClickListener {
            val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
            intent.component = ComponentName(
                "com.android.settings",
                "com.android.settings.applications.InstalledAppDetails"
            )
            intent.data = Uri.parse("package:$WECHAT_PKG_NAME")
            startActivity(intent)
        }
        iv_main_tool_alipay_setting.setOnClickListener {
            val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
            intent.component = ComponentName(
                "com.android.settings",
                "com.android.settings.applications.InstalledAppDetails"
            )
            intent.data = Uri.parse("package:$ALIPAY_PKG_NAME")
            startActivity(intent)
        }

        iv_main_tool_app_startup_manage.setOnClickListener {
            startActivity(Intent(this, StartupInfoActivity::class.java))
        }

        iv_main_tool_question_list.setOnClickListener {
            startActivity(Intent(this, QuestionListActivity::class.java))
        }

        iv_main_tool_led_setting.setOnClickListener {
            // Device-specific tools follow the same gate: without a bound user and device they
            // show `bindDialog` instead of navigating.
            if (!deviceBinded())
                bindDialog.show()
            else
                startActivity(Intent(this, LedSettingActivity::class.java))
        }

        iv_main_tool_user_guide.setOnClickListener {
            startActivity(Intent(this, UserGuideActivity::class.java))
        }

        iv_main_tool_auto_setting.setOnClickListener {
            startActivity(Intent(this, AutoSettingActivity::class.java))
        }

        iv_main_tool_alarm_setting.setOnClickListener {
            if (!deviceBinded())
                bindDialog.show()
            else
                startActivity(Intent(this, AlarmSettingActivity::class.java))
        }

        iv_main_tool_time_keeper.setOnClickListener {
            if (!deviceBinded())
                bindDialog.show()
            else
                startActivity(Intent(this, TimeKeeperActivity::class.java))
        }

        iv_main_tool_weather.setOnClickListener {
            if (!deviceBinded())
                bindDialog.show()
            else
                startActivity(Intent(this, WeatherReportActivity::class.java))
        }

        iv_main_tool_recharge.setOnClickListener {
            if (!deviceBinded())
                bindDialog.show()
            else {
                // Passes the full stored device id as `device_id`, without the `_` prefix
                // stripping done in `rechargeCheckRunable`.
                val imei = bindDevice
                var intent = Intent()
                intent.setClass(this, RechargeActivity::class.java)
                var bundle = Bundle()
                bundle.putString("device_id", imei)
                intent.putExtras(bundle)
                startActivity(intent)
            }

        }
        iv_main_tool_privacy.setOnClickListener {
            val intent = Intent(this, UserPrivacyActivity::class.java)
            intent.putExtra("type", 0)
            startActivity(intent)
        }


        // Shows the startup-management button only when `MobileInfoUtils` reports that such a
        // settings interface exists on this phone.
        if (MobileInfoUtils.startInterfaceExist(this))
            iv_main_tool_app_startup_manage.visibility = View.VISIBLE
        else
            iv_main_tool_app_startup_manage.visibility = View.GONE

        // Each monitor service is started only if it is not already running in this process,
        // checked through the running-services list.
        if (!isMonitorRunning())
            startNotificationMonitorService()

        // Runs after the start attempt and toggles the listener component only when the service is
        // already seen as running.
        ensureMonitorRunning()

        if (!isCollectorMonitorRunning())
            startNotificationCollectorMonitorService()

        // The version check runs on a new thread, so it never blocks view setup.
        updateCheck()

        // First-launch detection: a `used` flag in the `default` preferences. `commit()` writes
        // synchronously before the privacy page (`type` 1) opens, so later launches skip it.
        val preferences = getSharedPreferences("default", Context.MODE_PRIVATE)
        val used = preferences.getBoolean("used", false)
        Log.e("123", "used:" + used)
        if (used == false) {
            val editor = preferences.edit()
            editor.putBoolean("used", true)
            editor.commit()
            startActivity(Intent(this, UserPrivacyActivity::class.java).also {
                it.putExtra("type", 1)
            })
        }
        // The SIM expiry lookup needs a bound device id, so it runs only for bound devices;
        // otherwise the bind prompt appears at once.
        if (!deviceBinded())
            bindDialog.show()
        else
            rechargeCheck()
    }

    /**
     * Tries three ways to open developer settings in turn, each only when the previous
     * `startActivity` threw. A failure of the last one is swallowed.
     */
    private fun startDevelopmentActivity() {
        try {
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
            startActivity(intent)
        } catch (e: Exception) {
            try {
                val componentName = ComponentName(
                    "com.android.settings",
                    "com.android.settings.DevelopmentSettings"
                )
                val intent = Intent()
                intent.component = componentName
                intent.action = "android.intent.action.View"
                startActivity(intent)
            } catch (e1: Exception) {
                try {
                    val intent = Intent(
                        "com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS"
                    )
                    startActivity(intent)
                } catch (e2: Exception) {
                }

            }

        }

    }

    /**
     * Message codes for `mHandler`: 0 marks card info from the first two lookups, and 1 marks the
     * third lookup, whose expiry sits under a different JSON key.
     */
    private val MAIN_MSG_CARD_INFO_QUECTEL = 1
    private var MAIN_MSG_CARD_INFO = 0

    /**
     * Fetches a small JSON version file over HTTP and, if its `ver_name` is newer than the
     * installed version, opens `UpdateActivity` with both versions and the release text. Any
     * exception is logged, and the connection is always disconnected in `finally`.
     */
    private val getVerRunable = object : Runnable {
        val url = URL("http://update.example/AudioHelper/SLB-A02-4G/ver.txt")

        override fun run() {
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.connect()
                val rspCode = conn.responseCode
                // Any non-200 status ends the check silently.
                if (rspCode != HttpURLConnection.HTTP_OK)
                    return

                val total = conn.contentLength
                val inputStream = conn.inputStream
                val buffer = ByteArray(1024)
                var bytePerShot = 0
                var count = 0
                // Fills the 1024-byte buffer until it is full or `read` returns 0 or -1 at end of
                // stream; `bytePerShot` is the running total of bytes read.
                while (bytePerShot < buffer.size && inputStream.read(buffer, bytePerShot, buffer.size - bytePerShot).also({ count = it }) > 0)
                    bytePerShot += count
                if (total != -1 && bytePerShot != total) {  // 缓存无法装下返回的数据,一个流最多装下1024byte的数据
                    return
                }
                // An empty body also ends the check. For example, a 1500-byte body with a known
                // length stops at 1024 read and is already rejected above.
                if (bytePerShot <= 0 || bytePerShot > buffer.size)
                    return
                val jsonString = String(buffer, 0, bytePerShot, Charsets.UTF_8)
                var jsonObj = JSONObject(jsonString)
                var ver_name = jsonObj.getString("ver_name")
                var ver_content = jsonObj.getString("ver_content")
                var local_ver = UpdateUtils.getLocalVersion(this@MainActivity.applicationContext)
                // 按数字逐段比较版本号, 1.10 比 1.9 新
                val local = local_ver.split(".").map { it.toIntOrNull() ?: 0 }
                val latest = ver_name.split(".").map { it.toIntOrNull() ?: 0 }
                // Takes the first non-zero difference between matching segments, padding the
                // shorter list with 0. For local "1.9" and remote "1.10", the lists [1,9] and
                // [1,10] give differences [0,1], so the result is 1 and the update page opens.
                // "1.2" against "1.2.0" gives all zeros, so the result is 0 and nothing happens.
                // Non-numeric segments count as 0.
                val newer = (0 until maxOf(local.size, latest.size)).map { latest.getOrElse(it) { 0 } - local.getOrElse(it) { 0 } }.firstOrNull { it != 0 } ?: 0
                if (newer <= 0)
                    return
                // Starts the update page from this worker thread via the outer activity.
                val intent = Intent(this@MainActivity, UpdateActivity::class.java)
                intent.putExtra("local_version", local_ver)
                intent.putExtra("ver_name", ver_name)
                intent.putExtra("ver_content", ver_content)
                this@MainActivity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("updateCheck", e.toString())
            } finally {
                conn.disconnect()
            }
        }
    }

    private fun updateCheck() {
        Thread(getVerRunable).start()
    }

    /**
     * Looks up SIM info on a worker thread for the IMEI after the last `_` in the bound id. For
     * "AB_123" that is "123"; with no `_`, `lastIndexOf` gives -1, so the whole id is used. The
     * three lookups are tried in order and only the first non-null result is posted to `mHandler`;
     * if all return null, nothing is shown.
     */
    private val rechargeCheckRunable = Runnable {
        var deviceId = bindDevice
        var separator = deviceId.lastIndexOf('_')
        val imei = deviceId.substring(separator + 1, deviceId.length)
        var jsonObj: JSONObject? = CardInfo.get_simcard_info(imei)
        if (jsonObj != null) {
            var msg = Message()
            msg.what = this@MainActivity.MAIN_MSG_CARD_INFO
            msg.obj = jsonObj
            this@MainActivity.mHandler.sendMessage(msg)
            return@Runnable   // 域内不是函数，return 为 return@runnable
        }
        jsonObj = CardInfo.get_simcard_info2(imei)
        if (jsonObj != null) {
            var msg = Message()
            msg.what = this@MainActivity.MAIN_MSG_CARD_INFO
            msg.obj = jsonObj
            this@MainActivity.mHandler.sendMessage(msg)
            return@Runnable
        }
        // Only this third lookup is tagged `MAIN_MSG_CARD_INFO_QUECTEL`, which makes the handler
        // read `expiryDate` instead of `charging_end_date`.
        jsonObj = CardInfo.get_simcard_info_quectel(imei)
        if (jsonObj != null) {
            var msg = Message()
            msg.what = MAIN_MSG_CARD_INFO_QUECTEL
            msg.obj = jsonObj
            this@MainActivity.mHandler.sendMessage(msg)
        }
    }

    private fun rechargeCheck() {
        Thread(rechargeCheckRunable).start()
    }

    /**
     * Created during construction, so it runs on the constructing thread's looper. Worker threads
     * post card info here so the dialogs are shown from that thread.
     */
    private var mHandler: Handler = Handler(Handler.Callback { //这里处理消息
        // Other message codes pass through untouched, and `false` is always returned.
        if (it.what == this.MAIN_MSG_CARD_INFO || it.what == this.MAIN_MSG_CARD_INFO_QUECTEL) {
            val json = it.obj as JSONObject
            try {
                var dateFormat = SimpleDateFormat("yyyy-MM-dd")
                val currentTime = dateFormat.format(Date())
                var cardEXP:String
                if (it.what == this.MAIN_MSG_CARD_INFO)
                    cardEXP = json.getString("charging_end_date")
                else
                    cardEXP = json.getString("expiryDate")
                dateFormat = SimpleDateFormat("yyyy-MM-dd")
                // Parsing then reformatting normalises the expiry to zero-padded `yyyy-MM-dd`.
                // Same-format strings compare lexicographically in date order, so `compareTo <= 0`
                // means expiry is today or earlier, which shows `expireDialog`.
                var expireTime = dateFormat.format(dateFormat.parse(cardEXP).getTime())
                if (expireTime.compareTo(currentTime) <= 0) {
                    //本月到期/已经到期
                    this@MainActivity.expireDialog.show()  // 主页提醒
                } else {
                    dateFormat = SimpleDateFormat("yyyy-MM-dd")
                    // Subtracts 30 days (86400 × 30 × 1000 = 2,592,000,000 ms) before comparing,
                    // so the warning shows when expiry is 1 to 30 days ahead. Expiry 20 days out
                    // gives 10 days ago, so it warns; 45 days out gives 15 days ahead, so nothing
                    // shows. A parse failure is caught below, and neither dialog appears.
                    expireTime = dateFormat.format(dateFormat.parse(cardEXP).getTime() - 86400L * 30 * 1000)
                    if (expireTime.compareTo(currentTime) <= 0) {
                        //预警
                        this@MainActivity.expireWarnDialog.show() // 主页提醒
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return@Callback false
    })



    /**
     * In the bound state the bind button shows the unbind icon and asks for confirmation through
     * `unbindDialog`.
     */
    private fun bindInit() {
        tv_device_id.text = resources.getString(R.string.main_tool_device_id_title) + ":" + bindDevice
        iv_main_tool_bind.setImageResource(R.mipmap.main_tool_unbind)
        ll_main_tool_bind.setOnClickListener {
            unbindDialog.show()
        }
    }

    /**
     * In the unbound state the bind button goes straight to `RecDeviceActivity`.
     */
    private fun unbindInit() {
        tv_device_id.text = resources.getString(R.string.main_tool_device_id_title)
        iv_main_tool_bind.setImageResource(R.mipmap.main_tool_bind)
        ll_main_tool_bind.setOnClickListener {
            startActivity(Intent(this@MainActivity, RecDeviceActivity::class.java))
        }
    }

    /**
     * Splits the secure setting `enabled_notification_listeners`, a colon-separated list of
     * flattened component names, and returns true if any entry belongs to this package. An empty
     * or missing setting yields false, and entries that fail to unflatten are skipped.
     */
    private fun isEnabled(): Boolean {
        val pkgName = this.packageName
        val flat = Settings.Secure.getString(
            this.getContentResolver(),
            "enabled_notification_listeners"
        )
        if (!TextUtils.isEmpty(flat)) {
            val names = flat.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (i in names.indices) {
                val cn = ComponentName.unflattenFromString(names[i])
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.packageName)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Scans every running service the system reports and returns true if
     * `NotificationMonitorService` is among them in this very process, matching both component and
     * pid.
     */
    fun isMonitorRunning(): Boolean {
        val cn = ComponentName(this, NotificationMonitorService::class.java)
        val activityManager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val infos = activityManager.getRunningServices(Integer.MAX_VALUE)
        var result = false

        var i = 0
        val len = infos.size
        while (i < len) {
            val info = infos[i]
            // The pid check excludes a copy of the service living in another process.
            if (info.service == cn && info.pid == android.os.Process.myPid()) {
                result = true
            }
            ++i
        }

        return result
    }

    fun isCollectorMonitorRunning(): Boolean {
        val cn = ComponentName(this, NotificationCollectorMonitorService::class.java)
        val activityManager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val infos = activityManager.getRunningServices(Integer.MAX_VALUE)
        var result = false

        var i = 0
        val len = infos.size
        while (i < len) {
            val info = infos[i]
            if (info.service == cn && info.pid == android.os.Process.myPid()) {
                result = true
            }
            ++i
        }

        return result
    }

    /**
     * Toggles the listener component only when the service is found running.
     */
    fun ensureMonitorRunning() {
        if (isMonitorRunning())
            this.toggleNotificationMonitorService()
    }

    fun ensureCollectorMonitorRunning() {
        if (isCollectorMonitorRunning())
            this.toggleNotificationCollectMonitorService()
    }

    /**
     * Disables then re-enables the listener component so the system sees its enabled state change.
     * `DONT_KILL_APP` keeps this process alive across both calls, and the order must stay
     * disable-then-enable or the component ends up disabled.
     */
    private fun toggleNotificationMonitorService() {
        Log.e("toggleMonitor", "toggleNotificationMonitorService")
        val cn = ComponentName(this, NotificationMonitorService::class.java)
        val pm = this.packageManager

        pm.setComponentEnabledSetting(
            cn,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        pm.setComponentEnabledSetting(
            cn,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * Same disable-then-enable sequence as above, applied to the collector service's component.
     */
    private fun toggleNotificationCollectMonitorService() {
        val cn = ComponentName(this, NotificationCollectorMonitorService::class.java)
        val pm = this.packageManager

        pm.setComponentEnabledSetting(
            cn,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        pm.setComponentEnabledSetting(
            cn,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    private fun startNotificationMonitorService() {
        // Starts the service only on API 18 and later; older systems just get a toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.startService(
                Intent(
                    this,
                    NotificationMonitorService::class.java
                )
            )
        } else {
            Toast.makeText(this, "手机的系统不支持此功能", Toast.LENGTH_SHORT).show()
        }
    }

    private fun startNotificationCollectorMonitorService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.startService(
                Intent(
                    this,
                    NotificationCollectorMonitorService::class.java
                )
            )
        } else {
            Toast.makeText(this, "手机的系统不支持此功能", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Undoes the work of `initView`: unregisters from EventBus and releases the wake lock taken
     * there.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        releaseWakeLock()
    }

    /**
     * Delivered on the main thread so it can update views: `BIND` reloads the stored user and
     * switches to the bound UI, and `UN_BIND` switches back. Other ids are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        if (event.id == MessageEvent.BIND) {
            user = mUser
            bindInit()
        } else if (event.id == MessageEvent.UN_BIND)
            unbindInit()
    }

    /**
     * `requestEach` emits one result per permission. Every outcome (granted, rationale needed or
     * denied) is only logged by name and changes nothing else.
     */
    private fun requestPermissions() {
        RxPermissions(this)
            .requestEach(
                android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_WIFI_STATE,
                android.Manifest.permission.ACCESS_NETWORK_STATE,
                android.Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                android.Manifest.permission.WAKE_LOCK,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
                android.Manifest.permission.CHANGE_WIFI_STATE
            )
            .subscribe { permission ->
                if (permission.granted) {
                    Log.e("123", permission.name)
                } else if (permission.shouldShowRequestPermissionRationale) {
                    Log.d("123", permission.name)
                } else {
                    Log.e("123", permission.name)
                }
            }
    }

    /**
     * Takes a partial wake lock, which keeps the CPU running while the screen may be off, tagged
     * with this class's canonical name. The `null` check keeps repeated calls from creating a
     * second lock.
     */
    private fun acquireWakeLock() {
        if (null == this.wakeLock) {
            val pm = this.getSystemService(Context.POWER_SERVICE) as PowerManager
            this.wakeLock =
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE, javaClass.canonicalName)
            if (null != this.wakeLock) {
                this.wakeLock!!.acquire()
            }
        }
    }

    /**
     * Releases and forgets the lock only while it is held; a lock that is not held stays
     * referenced.
     */
    private fun releaseWakeLock() {
        if (null != this.wakeLock) {
            if (this.wakeLock!!.isHeld) {
                this.wakeLock!!.release()
                this.wakeLock = null
            }
        }
    }

    /**
     * Returns false only for brand "VIVO" (case-insensitive) on versions below Android N, and true
     * everywhere else.
     */
    private fun isSupportAutoSetting(): Boolean {
        return !(Build.BRAND.equals("VIVO", true) && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
    }

    /**
     * Bound means the string form of the stored user id and the device id are both non-empty.
     */
    private fun deviceBinded(): Boolean {
        val userId = mUser.user_id.toString()
        val device = bindDevice
        return userId.isNotEmpty() && device.isNotEmpty()
    }

    /**
     * Posts a fixed sample payment message with `platform` "1" for the bound user, after first
     * requiring a bound device. OkHttpUtils runs `parseNetworkResponse` on its worker, then
     * `onResponse` or `onError`.
     */
    private fun sendTestMsg() {
        val userId = mUser.user_id.toString()
        if (!deviceBinded()) {
            Toast.makeText(this, resources.getString(R.string.bind_first), Toast.LENGTH_SHORT).show()
            return
        }
        OkHttpUtils.post().url(Contract.Api.UPLOAD_MSG)
            .addParams("user_id", userId)
            .addParams("platform", "1")
            .addParams("content", "微信收款到账88.88元")
            .build()
            .execute(object : Callback<BaseRequest<*>>() {
                @Throws(IOException::class)
                override fun parseNetworkResponse(response: Response?, id: Int): BaseRequest<*> {
                    // Reads the whole body as text and maps it with Gson onto `BaseRequest`.
                    val result = response!!.body().string()
                    val gson = Gson()
                    return gson.fromJson(result, BaseRequest::class.java)
                }

                override fun onResponse(response: BaseRequest<*>?, id: Int) {
                    Log.e("NTMSG", "返回结果" + response)
                    if (response!!.isSuccess) {
                        try {
                            val msg = Message()
                            msg.what = 1
                            // On success, `data` is parsed as a float and truncated, so "88.88"
                            // becomes 88. Non-numeric data throws and is ignored.
                            msg.arg1 = java.lang.Float.parseFloat(response.data.toString()).toInt()
                        } catch (e: Exception) {

                        }
                    }
                }

                // Failures are printed and also saved through `NaviDebug`'s log.
                override fun onError(call: Call?, e: Exception?, id: Int) {
                    e!!.printStackTrace()
                    NaviDebug.getInstance().saveLog("发送失败" + e.message)
                }
            })
    }
}
