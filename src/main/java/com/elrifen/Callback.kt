package com.elrifen

/**
 * Completion callback of the client's calls: exactly one of the two methods is called.
 */
interface Callback {
    fun onSuccess()

    fun onError(error: Error)
}
