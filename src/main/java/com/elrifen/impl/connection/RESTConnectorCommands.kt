/*
 * Turns a caller's parameter map into RESTRequestCommand objects for three endpoints:
 * recommendation stats and custom frontend events as GET requests, and recommendations as a POST.
 * Every entry except "request" becomes a string query parameter, while the "request" list is
 * serialized into the JSON array that forms the POST body.
 */
package com.elrifen.impl.connection

import org.json.JSONArray
import org.json.JSONObject

internal object RESTConnectorCommands {
    fun createRecommendationEventCommand(requestParameters: Map<String, Any?>): RESTRequestCommand {
        val queryParameters = getQueryParameters(requestParameters)
        return RESTRequestCommand(
            path = "recommendations",
            subPath = "stats",
            queryParameters = queryParameters,
            method = "GET"
        )
    }

    fun getEventsCommand(requestParameters: Map<String, Any?>): RESTRequestCommand {
        val queryParameters = getQueryParameters(requestParameters)

        // The value is also kept as a query parameter and is put into the path through a string
        // template, so a missing key gives the segment "null".
        val interactionTypeId = requestParameters["interactionTypeId"]
        return RESTRequestCommand(
            path = "custom/frontend/$interactionTypeId",
            subPath = "events",
            queryParameters = queryParameters,
            method = "GET"
        )
    }

    fun getRecommendationsCommand(requestParameters: Map<String, Any?>): RESTRequestCommand {
        val queryParameters = getQueryParameters(requestParameters)

        val postData = getPostData(requestParameters)

        return RESTRequestCommand(
            path = "recommendations",
            postBody = postData,
            queryParameters = queryParameters,
            method = "POST"
        )
    }

    private fun getPostData(requestParameters: Map<String, Any?>): String {
        // A missing key or any value that is not an ArrayList yields an empty array, so the body
        // is "[]".
        val request = requestParameters["request"] as? ArrayList<*>

        // Maps become JSON objects, everything else is added as is
        val mappedRequest = JSONArray()
        request?.forEach {
            // Only LinkedHashMap is checked here; other map types go to the else branch.
            if (it is LinkedHashMap<*, *>) {
                mappedRequest.put(JSONObject(it))
            } else {
                mappedRequest.put(it)
            }
        }

        return mappedRequest.toString()
    }

    private fun getQueryParameters(requestParameters: Map<String, Any?>): MutableMap<String, String> {
        val queryParameters = HashMap<String, String>()

        for ((key, valueAny) in requestParameters) {
            // A null value makes this cast throw before the key is checked, even under the
            // "request" key.
            val value = valueAny as Any
            if (key != "request")
                queryParameters[key] = value.toString()
        }

        return queryParameters
    }
}
