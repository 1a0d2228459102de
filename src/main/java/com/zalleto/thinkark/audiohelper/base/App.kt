/*
 * Sets up the application. On startup it stores itself as the shared instance and builds the one
 * HTTP client that OkHttpUtils uses for every request. Full request and response bodies are logged
 * only in debuggable builds.
 */
package com.zalleto.thinkark.audiohelper.base

import android.app.Application
import android.content.pm.ApplicationInfo
import com.zalleto.thinkark.audiohelper.delegate.NotNullSingleValueVar
import com.zhy.http.okhttp.OkHttpUtils
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

class App : Application() {


    companion object {
        /**
         * Assigned in onCreate before the HTTP setup, so it can be read once the application has
         * been created.
         */
        var instance: App by NotNullSingleValueVar()
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        val builder = OkHttpClient.Builder()
        val interceptor = HttpLoggingInterceptor()
        // Checks FLAG_DEBUGGABLE: a debug build logs headers and bodies, and a release build logs
        // nothing.
        interceptor.level = if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            HttpLoggingInterceptor.Level.BODY
        } else {
            HttpLoggingInterceptor.Level.NONE
        }
        builder.addNetworkInterceptor(interceptor)
        // Connecting and reading each give up after 10 seconds.
        builder.connectTimeout(10000L, TimeUnit.MILLISECONDS)
        builder.readTimeout(10000L, TimeUnit.MILLISECONDS)
        OkHttpUtils.initClient(builder.build())

    }
}
