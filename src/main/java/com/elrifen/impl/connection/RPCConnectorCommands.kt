/*
 * Builds the commands an RPC batch carries, each a method name plus a params map that
 * RPCRequestBuilder writes as JSON. Every call makes a new RPCRequestCommand, so each command gets
 * its own id.
 */
package com.elrifen.impl.connection

internal object RPCConnectorCommands {
    fun getProfileCommand() = RPCRequestCommand("getProfile")

    /**
     * Null property names ask for every property; the server leaves the properties out when the
     * hash still matches.
     */
    fun getGetPropertiesCommand(hash: String?, propertyNames: List<String>?) =
        RPCRequestCommand("getProperties", mapOf("hash" to hash, "properties" to propertyNames))

    /**
     * The properties map is sent as given, nested under "properties" next to the event type.
     */
    fun getInteractionsCommand(eventType: String, properties: Map<String, Any>) =
        RPCRequestCommand("getInteractions", mapOf("eventType" to eventType, "properties" to properties))

    fun deleteProfileCommand() = RPCRequestCommand("deleteProfile")

    fun getAddPropertiesCommand(properties: Map<String, Any>) =
        RPCRequestCommand("addProperties", mapOf("properties" to properties))

    fun getSetPropertiesCommand(properties: Map<String, Any>) =
        RPCRequestCommand("setProperties", mapOf("properties" to properties))

    fun getIncrementPropertiesCommand(properties: Map<String, Any>) =
        RPCRequestCommand("incrementProperties", mapOf("properties" to properties))

    /**
     * Properties default to an empty map, so params always carry a properties entry.
     */
    fun getCreateEventCommand(interactionId: String, eventType: String, properties: Map<String, Any> = emptyMap()) =
        RPCRequestCommand("createEvent", mapOf("interactionId" to interactionId, "eventType" to eventType, "properties" to properties))

    /**
     * The server method is createTimelineEvent; the params have the same shape as
     * getInteractionsCommand's.
     */
    fun getTimelineCommand(eventType: String, properties: Map<String, Any>) =
        RPCRequestCommand("createTimelineEvent", mapOf("eventType" to eventType, "properties" to properties))
}
