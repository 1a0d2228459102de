/*
 * Appends lines to a text file for each day through one shared instance; each line is the time, a
 * space and the text.
 */
package com.zalleto.thinkark.audiohelper.utils

import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Appends timestamped lines to today's log, <external storage>/audioLog/<yyyy-MM-dd>.txt, the file
 * that AccountActivity reads.
 */
class NaviDebug private constructor() {

    /**
     * Synchronized on the single instance, so lines written from different threads can't
     * interleave.
     */
    @Synchronized
    fun saveLog(text: String) {
        val now = Date()
        val dir = File(Environment.getExternalStorageDirectory(), "audioLog")
        dir.mkdirs()
        // The date and the time come from the same moment, so a line written at midnight goes to
        // the file of the date it shows.
        val file = File(dir, SimpleDateFormat("yyyy-MM-dd").format(now) + ".txt")
        file.appendText(SimpleDateFormat("HH:mm:ss").format(now) + " " + text + "\n")
    }

    companion object {
        private val instance = NaviDebug()

        @JvmStatic
        fun getInstance() = instance
    }
}
