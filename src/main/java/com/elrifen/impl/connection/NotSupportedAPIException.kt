package com.elrifen.impl.connection

/**
 * The server no longer supports the API this client speaks (it answers HTTP 410 Gone).
 */
class NotSupportedAPIException(message: String) : Exception(message)
