package com.elrifen.impl

/**
 * A request to the server failed or was answered with an error.
 */
class ElriFenException(message: String) : Exception(message)
