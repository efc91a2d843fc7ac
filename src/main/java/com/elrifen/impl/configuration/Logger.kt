package com.elrifen.impl.configuration

import android.util.Log

/**
 * The SDK's log, one per tag, written to android.util.Log.
 */
class Logger private constructor(private val tag: String) {
    fun info(message: String) {
        Log.i(tag, message)
    }

    fun warn(message: String) {
        Log.w(tag, message)
    }

    fun error(message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }

    companion object {
        fun getInstance(tag: String) = Logger(tag)
    }
}
