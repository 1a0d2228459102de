/*
 * Both buttons post the stored User's user_id to the backend, setting with the typed text and
 * clearing without any. request turns the reply into the success action or a toast, and only
 * success changes the stored advert, which refills the field when the screen opens.
 */
package com.zalleto.thinkark.audiohelper.ui

import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.google.gson.Gson
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import com.zalleto.thinkark.audiohelper.R
import com.zalleto.thinkark.audiohelper.base.BaseActivity
import com.zalleto.thinkark.audiohelper.base.Contract
import com.zalleto.thinkark.audiohelper.delegate.Preference
import com.zalleto.thinkark.audiohelper.model.BaseRequest
import com.zalleto.thinkark.audiohelper.model.User
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.Callback
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.longToast

/**
 * Sets or clears the text that the speaker's LED shows.
 */
class LedSettingActivity(private val layoutResourceId: Int = R.layout.activity_led_setting) : BaseActivity() {

    private var mUser: User by Preference(this, Contract.User.USER, User())
    /**
     * Empty until the first successful set, and again after a clear.
     */
    private var advert: String by Preference(this, Contract.Setting.ADVERT, "")

    override fun getLayoutResourceId(): Int = layoutResourceId

    override fun initParams(arguments: Bundle?) {
    }

    override fun initView(rootView: View) {
        initTitle(resources.getString(R.string.led_setting_title))
        initBack()
        val advertEdit = findViewById<EditText>(R.id.et_advert)
        advertEdit.setText(advert)
        // user_id is read at each click, so a binding made in the meantime is used.
        findViewById<QMUIRoundButton>(R.id.btn_set_advert).setOnClickListener {
            // When checkBlank returns false, nothing is sent.
            if (!advertEdit.checkBlank("请输入广告内容")) return@setOnClickListener
            // Sent untrimmed, exactly as typed.
            val content = advertEdit.text.toString()
            request(OkHttpUtils.post().url(Contract.Api.SET_ADVERT)
                .addParams("user_id", mUser.user_id)
                .addParams("content", content)) {
                // Stored only after success, so a refused request leaves the old text.
                advert = content
                longToast("广告已设置")
            }
        }
        findViewById<QMUIRoundButton>(R.id.btn_clear_advert).setOnClickListener {
            request(OkHttpUtils.post().url(Contract.Api.UNSET_ADVERT)
                .addParams("user_id", mUser.user_id)) {
                // Both the stored advert and the field are emptied.
                advert = ""
                advertEdit.setText("")
                longToast("广告已清除")
            }
        }
    }

    /** Sends the request; a code 200 answer runs onSuccess, a refused one shows its message. */
    private fun request(builder: OkHttpUtils.PostFormBuilder, onSuccess: () -> Unit) {
        builder.build().execute(object : Callback<BaseRequest<*>>() {
            override fun parseNetworkResponse(response: Response?, id: Int): BaseRequest<*> =
                Gson().fromJson(response!!.body()!!.string(), BaseRequest::class.java)

            override fun onResponse(response: BaseRequest<*>?, id: Int) {
                // A refusal shows the backend's message and changes nothing.
                if (response!!.isSuccess) onSuccess() else longToast(response.message)
            }

            override fun onError(call: Call?, e: Exception?, id: Int) {
                // A network failure shows 网络错误： followed by the exception message, and nothing is
                // stored.
                longToast("网络错误：" + e?.message)
            }
        })
    }
}
