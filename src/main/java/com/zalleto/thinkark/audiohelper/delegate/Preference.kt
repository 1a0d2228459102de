/*
 * Backs a delegated property with one key in the app's "default" SharedPreferences, so each read
 * or assignment goes straight to the store. getValue picks the getter by the default's type and
 * setValue picks the putter by the value's type; any other Serializable travels as Base64 text of
 * its Java serialization. Delegates that share a key share the stored value.
 */
package com.zalleto.thinkark.audiohelper.delegate

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in the "default" SharedPreferences under key. String, Int, Long, Boolean and
 * Float are kept as themselves, other Serializable values serialized. A read gives default when
 * nothing is stored. The preferences are reached lazily, because the delegates are created while
 * the activity is being constructed.
 */
class Preference<T>(private val context: Context, private val key: String, private val default: T) : ReadWriteProperty<Any?, T> {

    private val prefs: SharedPreferences by lazy { context.getSharedPreferences("default", Context.MODE_PRIVATE) }

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = with(prefs) {
        // The getter follows the default, not what is stored: a key written as an Int but read
        // with a String default throws ClassCastException.
        when (default) {
            is String -> getString(key, default)
            is Int -> getInt(key, default)
            is Long -> getLong(key, default)
            is Boolean -> getBoolean(key, default)
            is Float -> getFloat(key, default)
            else -> getString(key, null)?.let { deserialize(it) } ?: default
        } as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        with(prefs.edit()) {
            // A String is stored as a string because it is checked before Serializable; a null
            // value falls to else and throws.
            when (value) {
                is String -> putString(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Boolean -> putBoolean(key, value)
                is Float -> putFloat(key, value)
                is Serializable -> putString(key, serialize(value))
                else -> throw IllegalArgumentException("$key: ${value} cannot be kept")
            }
        }.apply()
    }

    private fun serialize(value: Serializable): String {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Stored text that does not decode throws from getValue instead of giving default.
     */
    private fun deserialize(text: String): Any? =
        ObjectInputStream(ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP))).use { it.readObject() }
}
