/*
 * Property delegate holding a value that can be assigned once and read only after that; early
 * reads and second writes throw IllegalStateException.
 */
package com.zalleto.thinkark.audiohelper.delegate

import kotlin.reflect.KProperty

class NotNullSingleValueVar<T> {
    private var value: T? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return value ?: throw IllegalStateException(property.name + " not initialized")
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // Null marks the unset state, so assigning null keeps it unset.
        if (this.value == null) {
            this.value = value
        } else {
            throw IllegalStateException(property.name + " already initialized")
        }
    }
}
