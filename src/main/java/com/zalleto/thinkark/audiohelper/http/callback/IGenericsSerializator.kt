/*
 * Turns response text into an object of a caller-given class.
 */
package com.zalleto.thinkark.audiohelper.http.callback

interface IGenericsSerializator{
    fun <T> transform(response: String, classOfT: Class<T>): T
}
