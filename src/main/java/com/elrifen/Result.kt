/*
 * Holds a success flag and optional Error; both handlers return this, so calls can be chained.
 */
package com.elrifen

data class Result(val success: Boolean, val error: Error? = null) {
    fun onSuccess(action: () -> Unit): Result {
        if (success) { action() }
        return this
    }

    fun onFailure(action: (Error) -> Unit): Result {
        // A failure built with a null error skips the action.
        if (!success && error != null) { action(error) }
        return this
    }

    companion object {
        fun success() = Result(true)
        fun failure(error: Error) = Result(false, error)
    }
}
