/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.evlelor.common.log

import android.util.Log

object AppLog {
	fun d(message: String) = Log.d("AppLog", message)
}
