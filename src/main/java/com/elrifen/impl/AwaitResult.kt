package com.elrifen.impl

import com.elrifen.Callback
import com.elrifen.Error
import com.elrifen.Result
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The suspend twin of a callback call: the Result of the callback it hands to the call, which
 * must call it exactly once.
 */
internal suspend fun awaitResult(call: (Callback) -> Unit): Result = suspendCoroutine { continuation ->
    call(object : Callback {
        override fun onSuccess() = continuation.resume(Result.success())
        override fun onError(error: Error) = continuation.resume(Result.failure(error))
    })
}
