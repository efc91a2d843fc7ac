package com.elrifen.impl.configuration

import android.util.Log

/**
 * The SDK's log, one per tag, written to android.util.Log. Info messages are written in debug
 * mode only, which the client takes from its configuration.
 */
class Logger private constructor(private val tag: String) {
    fun info(message: String) {
        if (isDebugMode) Log.i(tag, message)
    }

    fun warn(message: String) {
        Log.w(tag, message)
    }

    fun error(message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }

    companion object {
        var isDebugMode = false

        fun getInstance(tag: String) = Logger(tag)
    }
}
