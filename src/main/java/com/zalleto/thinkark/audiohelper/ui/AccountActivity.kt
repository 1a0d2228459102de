/*
 * Shows today's income per payment platform by reading a date-named text log from external storage
 * and summing the amounts on lines that name that platform. initView calls todayIncome once for id
 * 0 and once for id 1 and writes each formatted total into its text view.
 */
package com.zalleto.thinkark.audiohelper.ui

import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import com.zalleto.thinkark.audiohelper.R
import com.zalleto.thinkark.audiohelper.base.BaseActivity
import kotlinx.android.synthetic.main.activity_account.*
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.text.SimpleDateFormat
import java.util.Date

class AccountActivity(private val layoutResourceId: Int = R.layout.activity_account) : BaseActivity() {

    override fun getLayoutResourceId(): Int = layoutResourceId

    override fun initParams(arguments: Bundle?) {

    }

    override fun initView(rootView: View) {
        initTitle("收款小账本")
        initBack()

        val wechatIncome: String = todayIncome(0)
        val alipayIncome: String = todayIncome(1)
        Log.e("initView","wechat_income=$wechatIncome")
        Log.e("initView","alipay_income=$alipayIncome")
        this.tv_wechat_income.text = "微信今日总收款：$wechatIncome"
        this.tv_alipay_income.text = "支付宝今日总收款：$alipayIncome"
    }


    /**
     * Reads audioLog/<yyyy-MM-dd>.txt under external storage for today's date and returns the sum
     * with the currency suffix; a missing file gives "0.00" plus the suffix. Id 0 matches lines
     * containing 微信 and any other id matches 支付宝.
     */
    fun todayIncome(payPlatformId: Int) : String{
        val df = SimpleDateFormat("yyyy-MM-dd")
        val date = df.format(Date())
        val sdPath: String = Environment.getExternalStorageDirectory().absolutePath
        val textPath = "$sdPath/audioLog/$date.txt"
        val targetFile = File(textPath)
        if(!targetFile.exists()){
            return "0.00\u5143"
        }
        val platformRegex = if(payPlatformId==0) "微信".toRegex() else "支付宝".toRegex()
        // The number must end in 元, so other numbers on the line are ignored, and only the first
        // such amount per line counts; e.g. "微信收款12.50元" adds 12.5.
        val moneyRegex = "[-+]?[0-9]*\\.?[0-9]+元".toRegex()
        val formatRegex = "[-+]?[0-9]*\\.?[0-9]+".toRegex()
        var totalMoney = 0.0
        BufferedReader(FileReader(targetFile)).use { br ->
            br.forEachLine {
                // return@forEachLine only skips the current line; reading continues with the next
                // one.
                val platformName = platformRegex.find(it)?.value?:return@forEachLine
                if(platformName.isEmpty()) return@forEachLine
                val moneyStr = moneyRegex.find(it)?.value?:return@forEachLine
                if(moneyStr.isEmpty()) return@forEachLine
                totalMoney += formatRegex.find(moneyStr)?.value?.toDouble()?:return@forEachLine
            }
        }
        // Rounds to two decimals, e.g. totals of 12.5 and 3 give "15.50".
        val formatDoubleTotalMoney = String.format("%.2f",totalMoney)
        return "$formatDoubleTotalMoney\u5143"
    }



    override fun onDestroy() {
        super.onDestroy()

    }
}
