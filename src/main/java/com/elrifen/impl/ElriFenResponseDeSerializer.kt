/*
 * Turns a JSON array of profile objects into ElriFenResponse values through Gson. deserialize
 * walks the array and hands each element to single, which sorts each top-level entry by its shape.
 * Primitives become flat properties. Objects are scanned one level down, where primitive children
 * form a per-name map. Children named "properties", "interactions", "connections" and "segments"
 * are split further, and the last three are parsed by ElriFenResponseParser. The six collections
 * are built fresh for each element and passed to ElriFenResponse.
 */
package com.elrifen.impl

import com.elrifen.Connection
import com.elrifen.impl.connection.ElriFenResponse
import com.elrifen.Segment
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Deserializes a JSON array of profile responses.
 */
internal class ElriFenResponseDeSerializer : JsonDeserializer<Collection<ElriFenResponse>> {

    /**
     * A root that is not an array yields an empty list rather than an error. Each array element
     * must be a JSON object, because single calls asJsonObject on it, and Gson throws
     * IllegalStateException otherwise.
     */
    override fun deserialize(
        json: JsonElement, type: Type,
        context: JsonDeserializationContext
    ): Collection<ElriFenResponse> {
        val results = mutableListOf<ElriFenResponse>()

        if (json.isJsonArray) {
            for (element in json.asJsonArray) {
                results.add(single(element))
            }
        }
        return results
    }

    companion object {
        /**
         * Example: {"id":"7","visit":{"time":"12","interactions":[{...}]}} gives properties
         * {id="7"}, propertiesWithTimestamp {visit={time="12"}} and one Interaction. A top-level
         * value that is neither a primitive nor an object, such as an array or JSON null, reaches
         * asJsonObject and throws.
         */
        private fun single(json: JsonElement): ElriFenResponse {
            val properties = HashMap<String, String>()
            val propertiesWithTimestamp = HashMap<String, Map<String, String>>()
            // Property name to the string list found under "properties"; it is filled only from
            // array values there.
            val propertiesWithHistoryTimeStampedEntries = HashMap<String, List<String>>()
            val interactions = ArrayList<Interaction>()
            val connections = ArrayList<Connection>()
            val segments = ArrayList<Segment>()

            for (jsonProperties in json.asJsonObject.entrySet()) {
                val name = jsonProperties.key
                val value = jsonProperties.value

                when {
                    // asString renders numbers and booleans as text, so 42 is stored as "42".
                    value.isJsonPrimitive -> properties[name] = value.asString
                    else -> {
                        // Collects this top-level object's primitive children; it is stored under
                        // the top-level name once the loop ends.
                        val propertyWithTimestampObject = HashMap<String, String>()
                        for (propertyWithTimestamp in value.asJsonObject.entrySet()) {

                            val key = propertyWithTimestamp.key
                            val nodeValue = propertyWithTimestamp.value

                            when {
                                nodeValue.isJsonPrimitive -> propertyWithTimestampObject[key] = nodeValue.asString
                                else -> {
                                    // A non-primitive child whose key is not one of these four is
                                    // skipped without error.
                                    when (key) {
                                        "properties" -> {
                                            // An array value becomes a history list. Any other
                                            // value must be an object, and its primitive fields
                                            // are flattened into a map keyed by the inner property
                                            // name.
                                            for (historicalProperty in nodeValue.asJsonObject.entrySet()) {
                                                val keyHistoricalProperty = historicalProperty.key
                                                val valueHistoricalProperty = historicalProperty.value
                                                val list = arrayListOf<String>()

                                                if (valueHistoricalProperty.isJsonArray) {
                                                    for (historicalPropertyChild in valueHistoricalProperty.asJsonArray) {
                                                        list.add(historicalPropertyChild.asString)
                                                    }

                                                    propertiesWithHistoryTimeStampedEntries[keyHistoricalProperty] = list
                                                } else {
                                                    val propertyWithTimestampHistoricalEntryObject = HashMap<String, String>()
                                                    valueHistoricalProperty.asJsonObject.entrySet().forEach {
                                                        propertyWithTimestampHistoricalEntryObject[it.key] = it.value.asString
                                                    }
                                                    // This writes into the same map that also receives
                                                    // the top-level name at the end of the outer loop.
                                                    // An inner name equal to the enclosing top-level
                                                    // name is therefore replaced by that later write.
                                                    propertiesWithTimestamp[keyHistoricalProperty] = propertyWithTimestampHistoricalEntryObject
                                                }
                                            }
                                        }
                                        "interactions" -> {
                                            nodeValue.asJsonArray.forEach {
                                                if (it.isJsonPrimitive) {
                                                    // Primitive array items land under the enclosing
                                                    // top-level name, so the last one wins: ["a","b"]
                                                    // leaves "b".
                                                    properties[name] = it.asString
                                                } else {
                                                    interactions.add(ElriFenResponseParser.getInteraction(it))
                                                }
                                            }
                                        }
                                        "connections" -> {
                                            nodeValue.asJsonArray.forEach {
                                                if (it.isJsonPrimitive) {
                                                    properties[name] = it.asString
                                                } else {
                                                    connections.add(ElriFenResponseParser.getConnection(it))
                                                }
                                            }
                                        }
                                        "segments" -> {
                                            nodeValue.asJsonArray.forEach {
                                                if (it.isJsonPrimitive) {
                                                    properties[name] = it.asString
                                                } else {
                                                    segments.add(ElriFenResponseParser.getSegment(it))
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Written even when empty, so every non-primitive top-level name gets an
                        // entry, possibly an empty map.
                        propertiesWithTimestamp[name] = propertyWithTimestampObject
                    }
                }
            }
            // The argument order must match the ElriFenResponse constructor, since most of the
            // arguments share a type.
            return ElriFenResponse(properties, propertiesWithTimestamp, propertiesWithHistoryTimeStampedEntries, interactions, connections, segments)
        }
    }

}
