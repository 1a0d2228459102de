/*
 * Filters each posted notification in turn, by package, by wording, by an amount in 元 and by a
 * stored user and device, and only then logs it and posts it to UPLOAD_MSG. User and device are
 * the values LoginActivity stores on binding, read through Preference on each access.
 */
package com.zalleto.thinkark.audiohelper.notification

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import com.google.gson.Gson
import com.zalleto.thinkark.audiohelper.base.Contract
import com.zalleto.thinkark.audiohelper.delegate.Preference
import com.zalleto.thinkark.audiohelper.model.BaseRequest
import com.zalleto.thinkark.audiohelper.model.User
import com.zalleto.thinkark.audiohelper.utils.NaviDebug
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.Callback
import okhttp3.Call
import okhttp3.Response

/**
 * Relays WeChat and Alipay payment notifications to the backend, which has the bound speaker
 * announce them, and logs each relayed payment for the day's ledger.
 */
class NotificationMonitorService : NotificationListenerService() {

    private val mUser: User by Preference(this, Contract.User.USER, User())
    private val bindDevice: String by Preference(this, Contract.Setting.DEVICE, "")
    private val amountRegex = "([0-9]+(\\.[0-9]{1,2})?)元".toRegex()

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val platform = when (sbn.packageName) {
            WECHAT_PKG_NAME -> "1"
            ALIPAY_PKG_NAME -> "2"
            else -> return
        }
        val extras = sbn.notification.extras
        // Title and text are joined with a space, a missing one counting as empty, so the wording
        // and the amount may sit in either.
        val text = "${extras.getCharSequence(Notification.EXTRA_TITLE) ?: ""} ${extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""}"
        if (!text.contains("收款") && !text.contains("到账")) return
        // "收款0.01元" gives 0.01; a number without 元 after it gives nothing, and then nothing is
        // sent.
        val amount = amountRegex.find(text)?.groupValues?.get(1) ?: return
        val userId = mUser.user_id
        // Unbinding clears the device, which alone stops sending.
        if (userId.isEmpty() || bindDevice.isEmpty()) return
        // Platform "2" with amount 8.50 gives 支付宝收款到账8.50元.
        val content = (if (platform == "1") "微信" else "支付宝") + "收款到账" + amount + "元"
        // Logged before the request, so it is kept even when sending fails.
        NaviDebug.getInstance().saveLog(content)
        OkHttpUtils.post().url(Contract.Api.UPLOAD_MSG)
            .addParams("user_id", userId)
            .addParams("platform", platform)
            .addParams("content", content)
            .build()
            .execute(object : Callback<BaseRequest<*>>() {
                override fun parseNetworkResponse(response: Response?, id: Int): BaseRequest<*> =
                    Gson().fromJson(response!!.body()!!.string(), BaseRequest::class.java)

                // The reply is only logged; a failure is written to the same log by onError.
                override fun onResponse(response: BaseRequest<*>?, id: Int) {
                    Log.e("NTMSG", "返回结果$response")
                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    NaviDebug.getInstance().saveLog("发送失败" + e?.message)
                }
            })
    }

    companion object {
        const val WECHAT_PKG_NAME = "com.tencent.mm"
        const val ALIPAY_PKG_NAME = "com.eg.android.AlipayGphone"
    }
}
