package com.telvitec.monthcalwidget.extensions

fun Any.TAG(): String = this.javaClass.simpleName
/**
 * Both logging helpers ignore their argument, so calls compile but produce no output.
 */
fun <T> Any.debug(item: T) {
}
fun <T> Any.error(item: T) {
}
