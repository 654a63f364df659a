/*
 * Logging helpers that tag each message with the receiver's simple class name.
 */
package com.telvitec.monthcalwidget.extensions

import android.util.Log

fun Any.TAG(): String = this.javaClass.simpleName
fun <T> Any.debug(item: T) {
    Log.d(TAG(), item.toString())
}
fun <T> Any.error(item: T) {
    Log.e(TAG(), item.toString())
}
