/*
 * Looks up the caller's area from a weather web service, turns it into a county code using bundled
 * JSON tables, and fetches a forecast for that code. It then shows three days of the forecast and
 * posts a one-day summary for the stored user to the app's report endpoint. Every step runs
 * through one Handler on the main thread: network callbacks store results in fields such as
 * mRegion or mWeatherInfo and post the next message code, and the Handler reads those fields when
 * that code arrives. initView must build the dialogs before it sends WEATHER_QUERY_START, because
 * the Handler's branches show them. Each failure path ends in one of the message dialogs after the
 * loading tip is dismissed.
 */
package com.zalleto.thinkark.audiohelper.ui

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonParser
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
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

/**
 * The layout defaults to the weather report screen; getLayoutResourceId hands this value to
 * BaseActivity.
 */
class WeatherReportActivity(private val layoutResourceId: Int = R.layout.activity_weather_report) : BaseActivity() {
    override fun initParams(arguments: Bundle?) {
    }

    override fun getLayoutResourceId(): Int {
        return layoutResourceId
    }

    /**
     * Read through the Preference delegate under Contract.User.USER, with a fresh User as the
     * fallback; only user_id is used here, as the owner of the posted summary.
     */
    var mUser: User by Preference(this, Contract.User.USER, User())
        private set
    /**
     * All three dialogs are built in initView; showing one before initView has run throws, because
     * the properties are lateinit.
     */
    lateinit var successDialog: QMUIDialog
    lateinit var dataErrDialog: QMUIDialog
    lateinit var failedDialog: QMUIDialog

    val D_WEATHER_QUERIER_CUR_AREA_URI = "http://www.weather-service.example/api/weather/getcity.php"
    val D_WEATHER_QUERIER_WEATHER_URI = "http://www.weather-service.example/api/weather/weather.php?city="

    /**
     * Message codes for mHandler. The normal order is START, QUERY_CITY_SUCCESS,
     * WEATHER_QUERY_SEND, then SUCCESS or FAILED. DATAERR comes from either of the first two
     * network steps or from a failed code lookup.
     */
    val WEATHER_QUERY_START = 0x1
    val WEATHER_QUERY_FAILED = 0x2
    val QUERY_CITY_SUCCESS = 0x3
    val WEATHER_QUERY_SEND = 0x4
    val WEATHER_QUERY_SUCCESS = 0x5
    val WEATHER_QUERY_DATAERR = 0x6

    /**
     * Lets the anonymous network callbacks post to the shared Handler by code alone.
     */
    fun sendEmptyMessage(what: Int) {
        mHandler.sendEmptyMessage(what)
    }

    /**
     * Filled from the area reply as raw JSON text, so string values keep their quote marks;
     * getCountyCode renders table names the same way, which is why the comparison can match.
     */
    var mRegion: String? = null
    var mCity: String? = null
    var mCounty: String? = null

    var tipDialog: QMUITipDialog? = null

    /**
     * Raw forecast body, written in a network callback and parsed only when WEATHER_QUERY_SEND
     * arrives.
     */
    var mWeatherInfo: String? = null

    /**
     * Created on the main thread, so every branch runs there and may touch views and dialogs;
     * returning false also lets Handler's own handleMessage run, which adds nothing here.
     */
    private val mHandler = Handler(Handler.Callback {
        // A result that arrives after the screen is gone has no window to show in
        if (isDestroyed) return@Callback false
        if (it.what == WEATHER_QUERY_START) {
            OkHttpUtils.post().url(D_WEATHER_QUERIER_CUR_AREA_URI).build().execute(object : Callback<BaseRequest<*>>() {
                override fun parseNetworkResponse(response: Response?, id: Int): BaseRequest<*> {
                    // The body is read once into a string, because both the JSON walk and the Gson
                    // parse below need it.
                    val body = response!!.body()!!.string()
                    try {
                        val parser = JsonParser()
                        val root = parser.parse(body)
                        // Expects an object whose data member holds region, city and county;
                        // QUERY_CITY_SUCCESS is posted only after all three fields are assigned.
                        val dataObject = root.asJsonObject["data"]
                        val obj = dataObject.asJsonObject
                        mRegion = obj["region"].toString()
                        mCity = obj["city"].toString()
                        mCounty = obj["county"].toString()
                        // An unknown county falls back to the city
                        if (mCounty == "\"XX\"") {
                            mCounty = mCity
                        }
                        sendEmptyMessage(QUERY_CITY_SUCCESS)
                    } catch (e: JsonIOException) {
                        e.printStackTrace()
                    }
                    return Gson().fromJson(body, BaseRequest::class.java)
                }

                override fun onResponse(response: BaseRequest<*>?, id: Int) {
                    Log.e("NTMSG", "返回结果" + response)
                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    e!!.printStackTrace()
                    Log.e("NTMSG", "发送失败" + e.message)
                    // A network error skips the code lookup and goes straight to the data-error
                    // dialog.
                    sendEmptyMessage(WEATHER_QUERY_DATAERR)
                }
            })
        } else if (it.what == QUERY_CITY_SUCCESS) {
            if (mRegion != null && mCity != null && mCounty != null) {
                // The tables are tried in the order city_code1, city_code2, city_code3, and the
                // first hit wins; a county found only in city_code2 therefore costs one full
                // failed scan of city_code1 first.
                var code = getCountyCode(R.string.city_code1, mRegion, mCity, mCounty)
                if (code == null) {
                    code = getCountyCode(R.string.city_code2, mRegion, mCity, mCounty)
                    if (code == null) {
                        code = getCountyCode(R.string.city_code3, mRegion, mCity, mCounty)
                    }
                }
                if (code == null) {
                    Log.e("NTMSG", "code=null")
                    sendEmptyMessage(WEATHER_QUERY_DATAERR)
                } else {
                    // The code is appended to the query string exactly as getCountyCode returned
                    // it, which is the id element's JSON text.
                    OkHttpUtils.post().url(D_WEATHER_QUERIER_WEATHER_URI + code).build().execute(object : Callback<BaseRequest<*>>() {
                        override fun parseNetworkResponse(response: Response?, id: Int): BaseRequest<*> {
                            val body = response!!.body()!!.string()
                            try {
                                // The body is only stored here. Parsing waits for the Handler, so
                                // a malformed forecast reaches the RuntimeException catch there
                                // rather than failing inside this callback.
                                mWeatherInfo = body
                                sendEmptyMessage(WEATHER_QUERY_SEND)
                            } catch (e: JsonIOException) {
                                e.printStackTrace()
                            }
                            return Gson().fromJson(body, BaseRequest::class.java)
                        }

                        override fun onResponse(response: BaseRequest<*>?, id: Int) {
                            Log.e("NTMSG", "返回结果" + response)
                        }

                        override fun onError(call: Call?, e: Exception?, id: Int) {
                            e!!.printStackTrace()
                            Log.e("NTMSG", "发送失败" + e.message)
                            sendEmptyMessage(WEATHER_QUERY_DATAERR)
                        }
                    })
                }
            } else {
                sendEmptyMessage(WEATHER_QUERY_DATAERR)
            }
        } else if (it.what == WEATHER_QUERY_SEND) {
            // Dismissing the tip also clears mHandler's queue through its dismiss listener; the
            // report request's later callback posts a fresh message, which still arrives.
            tipDialog?.dismiss()
            // With no stored body, nothing is shown beyond the dismissed tip.
            if (mWeatherInfo != null) try {

                val parser = JsonParser()
                val root = parser.parse(mWeatherInfo)
                // Reads result.future and treats indexes 0, 1 and 2 as today, tomorrow and the day
                // after.
                val futureAry = root.asJsonObject["result"].asJsonObject["future"].asJsonArray
                val today = futureAry[0].asJsonObject
                val todayTemp = today["temperature"].toString()
                val todayWeather = today["weather"].toString()
                val todayWind = today["wind"].toString()
                val tomorrow = futureAry[1].asJsonObject
                val tomorrowTemp = tomorrow["temperature"].toString()
                val tomorrowWeather = tomorrow["weather"].toString()
                val tomorrowWind = tomorrow["wind"].toString()
                val dayAfterTmrw = futureAry[2].asJsonObject
                val dayAfterTmrwTemp = dayAfterTmrw["temperature"].toString()
                val dayAfterTmrwWeather = dayAfterTmrw["weather"].toString()
                val dayAfterTmrwWind = dayAfterTmrw["wind"].toString()

                // JSON string values keep their quotes, which are stripped here
                val weatherInfo = ("[今天]$todayTemp,$todayWeather,风力$todayWind。\r\n" +
                        "[明天]$tomorrowTemp,$tomorrowWeather,风力$tomorrowWind。\r\n" +
                        "[后天]$dayAfterTmrwTemp,$dayAfterTmrwWeather,风力$dayAfterTmrwWind。")
                        .replace("\"", "")
                findViewById<TextView>(R.id.tv_weather_info).text = weatherInfo

                // Only today's values are sent to the device, in a shorter form than the on-screen
                // text.
                val shortWeatherInfo = "今天天气:$todayWeather,温度:$todayTemp,风力:$todayWind。"
                        .replace("\"", "")
                findViewById<TextView>(R.id.tv_weather_info).text = weatherInfo

                // Posts the summary with the stored user's id; isSuccess on the reply chooses
                // between the success and failure dialogs.
                OkHttpUtils.post().url(Contract.Api.REPORT_WEATHER)
                        .addParams("user_id", mUser.user_id.toString())
                        .addParams("content", shortWeatherInfo)
                        .build().execute(object : Callback<BaseRequest<*>>() {
                            override fun parseNetworkResponse(response: Response?, id: Int): BaseRequest<*> {
                                val body = response!!.body()!!.string()
                                return Gson().fromJson(body, BaseRequest::class.java)
                            }

                            override fun onResponse(response: BaseRequest<*>?, id: Int) {
                                Log.e("NTMSG", "返回结果" + response)
                                if (response!!.isSuccess) {
                                    sendEmptyMessage(WEATHER_QUERY_SUCCESS)
                                } else {
                                    sendEmptyMessage(WEATHER_QUERY_FAILED)
                                }
                            }

                            override fun onError(call: Call?, e: Exception?, id: Int) {
                                e!!.printStackTrace()
                                sendEmptyMessage(WEATHER_QUERY_FAILED)
                            }
                        })
            } catch (e: RuntimeException) {
                // an error body, no result or fewer than three days
                e.printStackTrace()
                dataErrDialog.show()
            }
        } else if (it.what == WEATHER_QUERY_FAILED) {
            tipDialog?.dismiss()
            failedDialog.show()
        } else if (it.what == WEATHER_QUERY_SUCCESS) {
            tipDialog?.dismiss()
            successDialog.show()
        } else if (it.what == WEATHER_QUERY_DATAERR) {
            tipDialog?.dismiss()
            dataErrDialog.show()
        }
        return@Callback false
    })

    /**
     * Walks a JSON array of provinces, each with a city_list whose cities each hold a county_list.
     * Names are compared as JSON text, and the first matching county's id text is returned. A
     * province or city that matches without a matching county lets the scan go on to later
     * entries, and null comes back only when nothing matches. For example, with province A, city B
     * and counties C (id 1) and D (id 2), asking for A, B, D returns the text of 2.
     */
    fun getCountyCode(resId: Int, province: String?, city: String?, county: String?): String? {
        val parser = JsonParser()
        // The string resource is parsed afresh on every call, and up to three times per lookup.
        val root = parser.parse(resources.getString(resId))
        for (provinceEntry in root.asJsonArray) {
            if (provinceEntry.asJsonObject["name"].toString() == province) {
                for (cityEntry in provinceEntry.asJsonObject["city_list"].asJsonArray) {
                    if (cityEntry.asJsonObject["name"].toString() == city) {
                        for (countyEntry in cityEntry.asJsonObject["county_list"].asJsonArray) {
                            if (countyEntry.asJsonObject["name"].toString() == county) {
                                return countyEntry.asJsonObject["id"].toString()
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    override fun initView(rootView: View) {
        initTitle(resources.getString(R.string.weather_report_title))
        initBack()
        tipDialog = QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在获取天气数据")
                .create()
        // Any dismissal, including the one in onDestroy, drops all queued Handler messages, so a
        // pending step does not run against a closed screen.
        tipDialog?.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {
                mHandler.removeCallbacksAndMessages(null)
                dialog!!.dismiss()
            }
        })

        successDialog = QMUIDialog.MessageDialogBuilder(this)
                .setTitle("成功")
                .setMessage("天气预报已推送至设备。")
                .addAction("确定") { dialog, index ->
                    successDialog.dismiss()
                }.create(R.style.QMUI_Dialog)
        dataErrDialog = QMUIDialog.MessageDialogBuilder(this)
                .setTitle("失败")
                .setMessage("天气预报数据获取失败。")
                .addAction("确定") { dialog, index ->
                    dataErrDialog.dismiss()
                    // A data error leaves the screen because there is nothing to show; the other
                    // two dialogs keep it open.
                    finish()
                }.create(R.style.QMUI_Dialog)
        failedDialog = QMUIDialog.MessageDialogBuilder(this)
                .setTitle("失败")
                .setMessage("天气预报推送至设备失败。")
                .addAction("确定") { dialog, index ->
                    failedDialog.dismiss()
                }.create(R.style.QMUI_Dialog)
        // The message is handled only after initView returns, so the tip is already showing when
        // the area request starts.
        mHandler.sendEmptyMessage(WEATHER_QUERY_START)
        tipDialog?.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Triggers the dismiss listener, which clears the Handler queue; the isDestroyed check
        // covers messages posted after that point.
        tipDialog?.dismiss()
    }

}
