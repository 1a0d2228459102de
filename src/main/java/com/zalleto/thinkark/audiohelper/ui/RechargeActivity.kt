/*
 * Shows the bound speaker's SIM card and pays for its plan. initParams picks the device ID and
 * initView takes the IMEI from it, then looks the card up on a background thread and posts the
 * answer to showCard on the main thread. showCard stores the answer in card and fills in the gauge
 * and the plan row. The recharge button reads that stored card, so until a lookup succeeds it only
 * shows a toast.
 */
package com.zalleto.thinkark.audiohelper.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import billing.PayClient
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import com.zalleto.thinkark.audiohelper.R
import com.zalleto.thinkark.audiohelper.base.BaseActivity
import com.zalleto.thinkark.audiohelper.base.Contract
import com.zalleto.thinkark.audiohelper.delegate.Preference
import com.zalleto.thinkark.audiohelper.model.CircleView
import com.zalleto.thinkark.audiohelper.model.RoundTextView
import com.zalleto.thinkark.audiohelper.utils.CardInfo
import org.jetbrains.anko.longToast
import org.json.JSONObject

/**
 * The speaker's SIM card: remaining data and plan, and a recharge through the billing service.
 */
class RechargeActivity(private val layoutResourceId: Int = R.layout.activity_recharge) : BaseActivity() {

    /**
     * The bound device ID kept in preferences, empty when nothing is bound.
     */
    private var bindDevice: String by Preference(this, Contract.Setting.DEVICE, "")
    private var deviceId = ""
    private var card: JSONObject? = null

    override fun getLayoutResourceId(): Int = layoutResourceId

    override fun initParams(arguments: Bundle?) {
        // A device_id extra wins; without one, the stored bound device is used.
        deviceId = arguments?.getString("device_id") ?: bindDevice
    }

    override fun initView(rootView: View) {
        initTitle(resources.getString(R.string.recharge_title))
        initBack()
        // The IMEI is the part after the last underscore, so SPK_860000000000002 gives
        // 860000000000002. An ID without an underscore is used whole, since lastIndexOf returns
        // -1.
        val imei = deviceId.substring(deviceId.lastIndexOf('_') + 1)
        val main = Handler(Looper.getMainLooper())
        Thread {
            // The platforms are tried in order and the first non-null answer wins. All of them run
            // on this thread because each one blocks on the network.
            val found = CardInfo.get_simcard_info(imei) ?: CardInfo.get_simcard_info2(imei)
                ?: CardInfo.get_simcard_info_quectel(imei)
            // The update is skipped once the page is finishing.
            main.post { if (!isFinishing) showCard(found) }
        }.start()
        findViewById<QMUIRoundButton>(R.id.btn_recharge).setOnClickListener {
            // card is null until a lookup succeeds, so the button shows a toast instead of paying.
            val plan = card ?: return@setOnClickListener longToast("未查询到流量卡信息")
            val paid = PayClient.pay(imei, plan.getString("plan_name"), plan.getString("plan_price"))
            QMUIDialog.MessageDialogBuilder(this)
                .setTitle(if (paid) "充值成功" else "充值未完成")
                .setMessage(if (paid) "已为流量卡充值：" + plan.getString("plan_name") else "充值未支付，请完成支付后再试。")
                .addAction("确定") { dialog, _ -> dialog.dismiss() }
                .create(R.style.QMUI_Dialog).show()
        }
    }

    private fun showCard(found: JSONObject?) {
        // The answer is stored before the null check, so a failed lookup also clears any earlier
        // card.
        card = found
        if (found == null) {
            longToast("未查询到流量卡信息")
            return
        }
        val total = found.getDouble("total_data")
        // Remaining data is clamped at zero: a total of 1024 with 1100 used shows 0MB.
        val remain = (total - found.getDouble("used_data")).coerceAtLeast(0.0)
        val circle = findViewById<CircleView>(R.id.cv_remain_data)
        // A zero total gives 0% instead of dividing by zero; a total of 1024 with 256 remaining
        // gives 25.
        circle.setPercentage(if (total > 0) (remain * 100 / total).toFloat() else 0f)
        circle.setText(String.format("%.0fMB", remain))
        // The first two platforms call the date charging_end_date and the third calls it
        // expiryDate, so one falls back to the other and the result is empty if neither is
        // present.
        val expiry = found.optString("charging_end_date", found.optString("expiryDate"))
        findViewById<RoundTextView>(R.id.rtv_plan).setText(found.getString("plan_name"),
            "￥" + found.getString("plan_price"), "到期：$expiry")
    }
}
