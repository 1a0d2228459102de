/*
 * Stand-in for the parts of Anko (org.jetbrains.anko) that the app calls; no package registry here
 * serves Anko.
 */
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Toast

/** Marker for classes that log; the app only mixes it in. */
interface AnkoLogger

inline fun <reified T : View> Activity.find(id: Int): T = findViewById<View>(id) as T

fun Context.longToast(text: CharSequence) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
