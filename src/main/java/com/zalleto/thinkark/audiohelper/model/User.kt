/*
 * Kept whole by Preference as a Serializable; both fields start empty.
 */
package com.zalleto.thinkark.audiohelper.model

import java.io.Serializable

/**
 * The user that the backend gives on binding. user_id stays empty until a device is bound.
 */
class User : Serializable {
    var user_id: String = ""
    var mobile: String = ""
}
