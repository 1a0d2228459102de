/*
 * Groups constant strings: server endpoints, each formed by appending a path to one shared base
 * address, and key names under User and Setting.
 */
package com.zalleto.thinkark.audiohelper.base

class Contract {
    interface Api {
        companion object {

            /**
             * Every endpoint below is built from this base when the companion is initialised, so
             * changing it moves all requests together.
             */
            val DO_MAIN = "http://203.0.113.10:7001/api"
            val REPORT_TIME_KEEPER = DO_MAIN + "/device/reportTimeKeeper"
            val SET_ADVERT = DO_MAIN + "/device/setAdvert"
            val UNSET_ADVERT = DO_MAIN + "/device/unsetAdvert"
            val REPORT_WEATHER = DO_MAIN + "/device/reportWeather"
            val REPORT_ALARM_CLOCK = DO_MAIN + "/device/reportAlarmClock"
            val BIND_DEVICE = DO_MAIN + "/device/bind"
            val UNBIND_DEVICE = DO_MAIN + "/device/unbind"
            val REISSUE_MSG = DO_MAIN + "/record/reissueRequest"
            val UPLOAD_MSG = DO_MAIN + "/record/upload"
        }
    }
    interface User{
        companion object {
            val USER = "user"
            val MOBILE = "mobile"
        }
    }

    /**
     * Each key is a distinct literal, so the entries in this group never collide with each other.
     */
    interface Setting{
        companion object {
            val ZFB_NOTIFICATION = "zfb_notification"
            val WX_NOTIFICATION = "wx_notification"
            val WIFI_SSID = "wifi_ssid"
            val TIME_KEEPER = "time_keeper"
            val DEVICE = "device"
            val ADVERT = "advert"
            val ALARM = "alarm"
            val BACK_INTENT_CLS_NAME = "back_intent_cls_name"
            val BACK_INTENT_PKG_NAME = "back_intent_pkg_name"
        }
    }
}
