/*
 * Pairs an integer id with optional text; companion BIND and UN_BIND hold ids 1 and 2.
 */
package com.zalleto.thinkark.audiohelper.event

class MessageEvent(id: Int, content: String?) {
    var id: Int = id
    var content: String? = content

    companion object {
        var BIND = 1
            private set
        var UN_BIND = 2
            private set
    }
}
