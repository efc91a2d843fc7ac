/*
 * Builds a REST v2 URL from a host, path, optional zone and sub-path, attaches every cookie held
 * by CookieStorageManager as one Cookie header, and sends the request through
 * HttpURLConnectionClient. execute unpacks a RESTRequestCommand into getData, logs the raw
 * response and returns it. IOException and IllegalArgumentException are rethrown as
 * ElriFenException with the URL or message.
 */
package com.elrifen.impl.connection

import com.elrifen.impl.ElriFenException
import com.elrifen.impl.configuration.Logger
import java.io.IOException
import java.net.URL

internal class RESTConnector {
    private val LOG = Logger.getInstance("BC_REST_CONNECTOR")

    @Throws(ElriFenException::class)
    private fun getData(
            method: String,
            hostName: String,
            path: String,
            subPath: String,
            zoneId: String?,
            postBody: String?,
            requestParameters: Map<String, String>): String {

        val zoneAddition = if (zoneId != null && zoneId.isNotEmpty()) "/$zoneId" else ""
        val subPathAddition = if (subPath.isNotEmpty()) "/$subPath" else ""
        val urlString = "$hostName/rest/v2/$path$zoneAddition$subPathAddition"
        try {
            val url = URL(urlString)
            val headers = HashMap<String, String>()
            // Pairs are joined with ";" and no space, e.g. a=1;b=2. With no stored cookies the
            // header is an empty string.
            headers["Cookie"] = CookieStorageManager.getAllCookies().entries.joinToString(
                separator = ";"
            ) { "${it.key}=${it.value}" }

            val request = HttpURLConnectionClient.HttpURLConnectionRequest(
                method,
                url,
                headers,
                postBody,
                requestParameters
            )

            // An empty string goes where RPCConnector passes its domain group.
            return HttpURLConnectionClient.execute(request, "", hostName)
        } catch (e: IOException) {
            throw ElriFenException("Unable to retrieve data for URL: $urlString, exception: $e")
        } catch (e: IllegalArgumentException) {
            throw ElriFenException("Unable to use Android's CookieManager ${e.message}")
        }
    }

    @Throws(ElriFenException::class)
    fun execute(
        hostName: String,
        zoneId: String?,
        command: RESTRequestCommand
    ): String {
        val response = getData(
            command.method,
            hostName,
            command.path,
            command.subPath,
            zoneId,
            command.postBody,
            command.queryParameters,
        )

        LOG.info("Response from REST endpoint: $response")

        return response
    }

}
