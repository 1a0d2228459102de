/*
 * The three lookups share one query. Each adds the IMEI to its platform's address, and query does
 * a GET that accepts only an HTTP 200 whose JSON body has code 200, then returns that body's data
 * object.
 */
package com.zalleto.thinkark.audiohelper.utils

import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks the SIM card platforms about the speaker's card. Blocking: call off the main thread. Each
 * gives the card's JSON object (plan_name, plan_price, total_data and used_data in MB, and the
 * expiry date: charging_end_date from the first two, expiryDate from the third, yyyy-MM-dd), or null
 * when the platform doesn't know the card or can't be reached.
 */
object CardInfo {
    private const val SIMCARD_URI = "http://sim-platform-a.example/api/simcard/info?imei="
    private const val SIMCARD2_URI = "http://sim-platform-b.example/api/card/query?imei="
    private const val QUECTEL_URI = "http://quectel-platform.example/api/sim/detail?imei="

    fun get_simcard_info(imei: String): JSONObject? = query(SIMCARD_URI + imei)

    fun get_simcard_info2(imei: String): JSONObject? = query(SIMCARD2_URI + imei)

    fun get_simcard_info_quectel(imei: String): JSONObject? = query(QUECTEL_URI + imei)

    private fun query(uri: String): JSONObject? {
        return try {
            val conn = URL(uri).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            try {
                // Any other HTTP status gives null without reading the body, and disconnect still
                // runs in the finally block.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                // A missing code reads as 0, so the answer counts as a refusal. A missing data
                // object throws and ends in the catch below.
                if (json.optInt("code") != 200) null else json.getJSONObject("data")
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Timeouts, unreachable hosts and malformed JSON all end here: they are logged with
            // the address and turned into null.
            Log.e("CardInfo", "$uri: $e")
            null
        }
    }
}
