/*
 * Wraps a status code, message and payload; success means code 200.
 */
package com.zalleto.thinkark.audiohelper.model

data class BaseRequest<T>(var code: Int, var message: String, var data: T) {
    val isSuccess: Boolean
        get() = code == 200

}
