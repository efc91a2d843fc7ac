/*
 * Turns the server's JSON into SDK objects through one shared Gson instance. The response array
 * goes through the registered ElriFenResponseDeSerializer. Interactions, connections and segments
 * are read by Gson's reflection from JSON elements the caller passes in.
 */
package com.elrifen.impl

import com.elrifen.Connection
import com.elrifen.Segment
import com.elrifen.impl.connection.ElriFenResponse
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

internal object ElriFenResponseParser {
    /**
     * The adapter is registered for this exact collection type, so only reads made with
     * responsesType use the deserializer.
     */
    private val responsesType = object : TypeToken<Collection<ElriFenResponse>>() {}.type
    private val gson: Gson = GsonBuilder().registerTypeAdapter(responsesType, ElriFenResponseDeSerializer()).create()

    /**
     * Reads the JSON array the RPC endpoint answers, one response per command.
     */
    fun getResponses(json: String): List<ElriFenResponse> =
        gson.fromJson<Collection<ElriFenResponse>>(json, responsesType).toList()

    fun getInteraction(json: JsonElement): Interaction = gson.fromJson(json, Interaction::class.java)

    /**
     * Reads into ConnectionImpl and returns it typed as Connection.
     */
    fun getConnection(json: JsonElement): Connection = gson.fromJson(json, ConnectionImpl::class.java)

    fun getSegment(json: JsonElement): Segment = gson.fromJson(json, Segment::class.java)
}
