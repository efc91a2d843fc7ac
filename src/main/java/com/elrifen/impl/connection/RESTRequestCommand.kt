/*
 * Holds the method, query parameters, optional body and path segments that RESTConnector sends as
 * one request.
 */
package com.elrifen.impl.connection

data class RESTRequestCommand @JvmOverloads constructor(
    internal val method: String,
    internal val queryParameters: Map<String, String>,
    internal val postBody: String = "",
    internal val path: String,
    internal val subPath: String = "",
)
