/*
 * Lists the failure kinds a Result carries; detailed cases hold a message string, fixed conditions
 * are singleton data objects.
 */
package com.elrifen

sealed class Error {
    data class InvalidParameters(val message: String): Error()
    data object AlreadyEnabled: Error()
    data object NotEnabled: Error()
    data class InternalError(val message: String): Error()
    data class InteractionRetrievalError(val message: String): Error()
    data object NoNetworkConnectionError: Error()
    data class UnsupportedAndroidAPI(val message: String): Error()
}
