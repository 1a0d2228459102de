/*
 * Downloads a file over HTTP on a background thread to a path under external storage, shows
 * percentage progress on an optional ProgressBar, and starts the package installer when the
 * download succeeds. Callers set context, url and path before execute(). onPreExecute uses context
 * to take a partial wake lock, and onPostExecute or onCancelled releases it. doInBackground
 * returns a status string, and only "ok" leads to installApk. Failures post a toast through a
 * main-looper Handler because the loop runs off the UI thread.
 */
package com.zalleto.thinkark.audiohelper.download

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.core.content.FileProvider
import android.text.TextUtils
import android.util.Log
import android.widget.ProgressBar
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

class DownloadTask : AsyncTask<String, Int, String>() {


    //下载apk
    // 2.对下载的文件进行安装

    var context: Context? = null
    var url: URL? = null
    var path: String? = null
    var progressBar: ProgressBar? = null

    private var mWakeLock: PowerManager.WakeLock? = null

    override fun onPreExecute() {
        super.onPreExecute()
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        Log.d("DownloadTask","开始")
        // With a null context the cast throws, so context must be set before execute().
        val pm = context?.getSystemService(Context.POWER_SERVICE) as PowerManager
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE, javaClass.canonicalName)
        mWakeLock?.acquire()
    }


    override fun doInBackground(vararg sUrl: String): String {


        var input: InputStream? = null
        var output: OutputStream? = null
        var connection: HttpURLConnection? = null
        try {
            // The request goes to the url field; the strings passed to execute() are not read.
            connection = url?.openConnection() as HttpURLConnection
            connection.connect()
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.responseCode != HttpURLConnection.HTTP_OK)
                // A non-200 response returns before any file is opened, so an error page is never
                // saved as the download.
                return "Server returned HTTP " + connection.responseCode
                    .toString() + " " + connection.responseMessage

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            val fileLength = connection.contentLength

            // download the file
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {

                // path is relative to the external storage root, so "dl/a.apk" lands in dl/a.apk
                // under that root.
                val apkFile = File(Environment.getExternalStorageDirectory(), path)

                // Missing parent directories are created so that FileOutputStream can open the
                // file.
                if (!apkFile.exists() && !apkFile.parentFile.exists()) {
                    apkFile.parentFile.mkdirs()
                }

                input = connection.inputStream
                output = FileOutputStream(
                    apkFile
                )
            } else {
                Handler(Looper.getMainLooper()).post { Toast.makeText(context, "下载失败：无法创建下载文件", Toast.LENGTH_LONG).show() }
                return "sd error"
            }

            val data = ByteArray(4096)
            var total = 0
            var count: Int
            // When cancelled, the loop ends, the finally block closes everything, and the method
            // returns "user stoped".
            while (!isCancelled) {
                count = input.read(data)
                if (count == -1) {
                    // End of stream counts as success only if the server sent no length (-1) or
                    // all reported bytes arrived. A shorter total means the transfer was cut off.
                    if (fileLength == -1 || total == fileLength) {
                        return "ok"
                    } else {
                        Handler(Looper.getMainLooper()).post { Toast.makeText(context, "下载失败：请检查网络", Toast.LENGTH_LONG).show() }
                        return "download error"
                    }
                }
                // total is an Int, so it holds sizes below about 2 GB.
                total += count
                // publishing the progress....
                if (fileLength > 0)
                // only if total length is known
                    publishProgress((total * 100L / fileLength).toInt())
                output.write(data, 0, count)
            }

        } catch (e: Exception) {
            println(e.toString())
            Handler(Looper.getMainLooper()).post { Toast.makeText(context, "下载失败：未知错误", Toast.LENGTH_LONG).show() }
            return e.toString()
        } finally {
            // Close failures are ignored so that disconnect still runs.
            try {
                if (output != null)
                    output.close()
                input?.close()
            } catch (ignored: IOException) {
            }

            connection?.disconnect()
        }


        return "user stoped"
    }

    override fun onProgressUpdate(vararg progress: Int?) {
        super.onProgressUpdate(*progress)
        // if we get here, length is known, now set indeterminate to false
        progressBar?.isIndeterminate = false
        // A null progress value shows as 0.
        progressBar?.progress = progress[0] ?: 0
    }

    /**
     * A cancelled task does not reach onPostExecute, so the wake lock is released here as well.
     */
    override fun onCancelled(result: String?) {
        mWakeLock?.release()
    }

    override fun onPostExecute(result: String?) {
        mWakeLock?.release()
        if (result == "ok") {
            Toast.makeText(context, "下载完成，正在安装程序", Toast.LENGTH_LONG).show()
            installApk(context,path)
        }
    }

    private fun update() {
        val intent = Intent(Intent.ACTION_VIEW)
        val apkFile = File(Environment.getExternalStorageDirectory(), path)

        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context?.startActivity(intent)
    }

    /**
     * 安装apk
     *
     * @param context Context上下文
     * @param apkPath 相对外部存储目录的文件路径
     */
    fun installApk(context: Context?, apkPath: String?) {
        // With no context or an empty path, the method returns without doing anything.
        if (context == null || TextUtils.isEmpty(apkPath)) return
        val file = File(Environment.getExternalStorageDirectory(),apkPath)
        val installIntent = Intent(Intent.ACTION_VIEW)
        // From API 24 a FileProvider content URI with a read grant is used. The authority string
        // must match a provider declared by the app, or getUriForFile throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val contentUri: Uri = FileProvider.getUriForFile(context, "com.zalleto.thinkark.audiohelper.fileprovider", file) //包名.fileprovider
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive")
        } else {
            installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
        }
        context.startActivity(installIntent)
    }
}
