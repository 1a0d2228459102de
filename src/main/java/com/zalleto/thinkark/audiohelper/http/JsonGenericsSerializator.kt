/*
 * Implements the serializer interface by handing the JSON text and target class to one shared Gson
 * instance.
 */
package com.zalleto.thinkark.audiohelper.http

import com.google.gson.Gson
import com.zalleto.thinkark.audiohelper.http.callback.IGenericsSerializator

class JsonGenericsSerializator : IGenericsSerializator {

    internal var mGson: Gson = Gson()

    override fun <T> transform(response: String, classOfT: Class<T>): T
            = mGson.fromJson(response, classOfT)
}
