/*
 * Asks for a mobile number and, depending on the type extra, binds device_no to it or unbinds the
 * stored device. A valid number sends one POST; on success the stored User or device changes, an
 * EventBus event tells other screens, and the screen closes. NotificationMonitorService and
 * LedSettingActivity read the same stored values.
 */
package com.zalleto.thinkark.audiohelper.ui

import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import com.zalleto.thinkark.audiohelper.R
import com.zalleto.thinkark.audiohelper.base.BaseActivity
import com.zalleto.thinkark.audiohelper.base.Contract
import com.zalleto.thinkark.audiohelper.delegate.Preference
import com.zalleto.thinkark.audiohelper.event.MessageEvent
import com.zalleto.thinkark.audiohelper.http.JsonGenericsSerializator
import com.zalleto.thinkark.audiohelper.http.callback.GenericsCallback
import com.zalleto.thinkark.audiohelper.model.User
import com.zalleto.thinkark.audiohelper.utils.VerifyUtils
import com.zhy.http.okhttp.OkHttpUtils
import okhttp3.Call
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.longToast

/**
 * Binds (type 1, with device_no) or unbinds (type 2) the speaker for a mobile number.
 */
class LoginActivity(private val layoutResourceId: Int = R.layout.activity_login) : BaseActivity() {

    private var mUser: User by Preference(this, Contract.User.USER, User())
    private var bindDevice: String by Preference(this, Contract.Setting.DEVICE, "")
    /**
     * 1 binds; any other value unbinds.
     */
    private var type = 1
    private var deviceNo = ""

    override fun getLayoutResourceId(): Int = layoutResourceId

    override fun initParams(arguments: Bundle?) {
        // Missing extras leave type 1 and an empty device_no; a type sent as a string reads as the
        // default 1.
        type = arguments?.getInt("type", 1) ?: 1
        deviceNo = arguments?.getString("device_no") ?: ""
    }

    override fun initView(rootView: View) {
        initTitle(if (type == 1) resources.getString(R.string.login_title) else "解绑设备")
        initBack()
        val mobileEdit = findViewById<EditText>(R.id.et_mobile)
        findViewById<QMUIRoundButton>(R.id.btn_confirm).setOnClickListener {
            if (!mobileEdit.checkBlank("请输入手机号")) return@setOnClickListener
            // Trimmed before both the format check and the request.
            val mobile = mobileEdit.text.toString().trim()
            if (!VerifyUtils.isMobileNo(mobile)) {
                longToast("手机号格式不正确")
                return@setOnClickListener
            }
            if (type == 1) bind(mobile) else unbind(mobile)
        }
    }

    private fun bind(mobile: String) {
        // Gson fills the stored User from the reply's data, so {"user_id":"u1"} gives user_id u1
        // and an empty mobile; with no data both stay empty and payments are not relayed. The
        // stored device is the one from the extras, empty when none was given.
        request(OkHttpUtils.post().url(Contract.Api.BIND_DEVICE)
            .addParams(Contract.User.MOBILE, mobile)
            .addParams("device_no", deviceNo)) { data ->
            mUser = Gson().fromJson(data, User::class.java)
            bindDevice = deviceNo
            longToast("绑定成功")
            EventBus.getDefault().post(MessageEvent(MessageEvent.BIND, deviceNo))
            finish()
        }
    }

    private fun unbind(mobile: String) {
        // Sends the stored user_id and device together with the typed number.
        request(OkHttpUtils.post().url(Contract.Api.UNBIND_DEVICE)
            .addParams("user_id", mUser.user_id)
            .addParams(Contract.User.MOBILE, mobile)
            .addParams("device_no", bindDevice)) {
            // Only the device is cleared; the stored User keeps its user_id.
            bindDevice = ""
            longToast("解绑成功")
            EventBus.getDefault().post(MessageEvent(MessageEvent.UN_BIND, null))
            finish()
        }
    }

    /** Sends the request; an answer with code 200 goes to onSuccess with its data, anything else shows its message. */
    private fun request(builder: OkHttpUtils.PostFormBuilder, onSuccess: (JsonObject) -> Unit) {
        builder.build().execute(object : GenericsCallback<JsonObject>(JsonGenericsSerializator()) {
            override fun onResponse(response: JsonObject?, id: Int) {
                // A null reply or a code other than 200 goes to the else branch; missing data
                // becomes an empty object.
                if (response?.get("code")?.asInt == 200) {
                    onSuccess(response.getAsJsonObject("data") ?: JsonObject())
                } else {
                    // 请求失败 is shown when the reply carries no message.
                    longToast(response?.get("message")?.asString ?: "请求失败")
                }
            }

            override fun onError(call: Call?, e: Exception?, id: Int) {
                longToast("网络错误：" + e?.message)
            }
        })
    }
}
