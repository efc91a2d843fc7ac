/*
 * Sends one HTTP request with java.net.HttpURLConnection and returns the answer's body as text.
 * execute encodes the parameters into the query string and writes a JSON body for POST. It sorts
 * the status into NotSupportedAPIException or IOException, then passes each Set-Cookie header to
 * ProfileIdManager before reading the body. Each call opens and disconnects its own connection, so
 * requests share nothing beyond what ProfileIdManager stores.
 */
package com.elrifen.impl.connection

import com.elrifen.impl.profile.ProfileIdManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

internal object HttpURLConnectionClient {
    class HttpURLConnectionRequest(
        val method: String,
        val url: URL,
        val headers: Map<String, String>,
        val postBody: String?,
        val requestParameters: Map<String, String>
    )

    /**
     * Sends the request with its parameters in the query string and returns the body of the
     * answer. The cookies the server sets are stored for the next requests. HTTP 410 means the
     * server dropped this API (NotSupportedAPIException); any other answer outside 2xx throws
     * IOException.
     */
    @Throws(IOException::class, NotSupportedAPIException::class)
    fun execute(request: HttpURLConnectionRequest, domainGroup: String, hostName: String): String {
        /**
         * Keys and values are form-encoded in UTF-8, so {a: "x y"} gives "a=x+y". An empty map
         * gives an empty string.
         */
        val query = request.requestParameters.entries.joinToString("&") {
            "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        val url = if (query.isEmpty()) request.url else URL("${request.url}?$query")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = request.method
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val postBody = request.postBody
            // A GET, or a POST whose body is null or empty, sends no body and no Content-Type.
            if (request.method == "POST" && !postBody.isNullOrEmpty()) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(postBody.toByteArray()) }
            }
            val code = connection.responseCode
            // 410 is checked before the 2xx range, so it gets its own exception type instead of
            // IOException.
            if (code == HttpURLConnection.HTTP_GONE) {
                throw NotSupportedAPIException("$url answered HTTP $code")
            }
            if (code !in 200..299) {
                throw IOException("$url answered HTTP $code")
            }
            // The status line appears in headerFields under a null key, which the safe call skips.
            connection.headerFields.entries
                .filter { it.key?.equals("Set-Cookie", ignoreCase = true) == true }
                .forEach { ProfileIdManager.handleAllCookies(it.value, hostName, domainGroup) }
            // Cookies are stored before the body is read, so they are kept even if reading the
            // body fails.
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
