/*
 * STAND-IN for the ElriFen server, used only by the tests and examples: a small HTTP server on
 * 127.0.0.1 (a free port) that answers the SDK's RPC calls (/DG/<domainGroup>/rest/rpc/json) and
 * REST calls (/rest/v2/...). It keeps profiles by the BCSessionID cookie, applies property changes,
 * records every event, and computes segments, interactions, recommendations and geofence events
 * from what the client sends and from the JSON files in stubs/elrifen-stub.
 */
package com.elrifen.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.cos
import kotlin.math.sqrt

class ElriFenStubServer : AutoCloseable {
    /** One call as it arrived: path, decoded query parameters, headers and body. */
    class Request(val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: String)

    /** Profile id to its properties. */
    val profiles = ConcurrentHashMap<String, MutableMap<String, MutableList<String>>>()
    /** Every event received, with its "kind" (RPC method or REST call) and its fields. */
    val events = CopyOnWriteArrayList<Map<String, Any?>>()
    val requests = CopyOnWriteArrayList<Request>()
    /** When set, every call is answered with this HTTP status and no body. */
    @Volatile
    var failWith: Int? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val hostName: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                respond(exchange, 500, "{\"error\":\"${e.message}\"}")
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    fun eventsOf(kind: String) = events.filter { it["kind"] == kind }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val body = exchange.requestBody.bufferedReader().readText()
        requests.add(Request(path, query, exchange.requestHeaders.mapValues { it.value.joinToString(";") }, body))
        failWith?.let { return respond(exchange, it, "") }
        when {
            path.startsWith("/DG/") && path.contains("/rest/rpc/json") -> rpc(exchange, path, body)
            path == "/rest/v2/recommendations/stats" -> {
                events.add(mapOf("kind" to "recommendationStats") + query)
                respond(exchange, 200, "{}")
            }
            path == "/rest/v2/recommendations" -> respond(exchange, 200, recommend(query, body))
            path.startsWith("/rest/v2/custom/frontend/") && path.endsWith("/events") -> respond(exchange, 200, geofenceEvents(query))
            else -> respond(exchange, 404, "")
        }
    }

    private fun rpc(exchange: HttpExchange, path: String, body: String) {
        val domainGroup = path.removePrefix("/DG/").substringBefore("/")
        val cookieId = (exchange.requestHeaders.getFirst("Cookie") ?: "").split(";")
            .map { it.trim() }.firstOrNull { it.startsWith("BCSessionID=") }?.substringAfter("=")
        var profileId = cookieId?.takeIf { profiles.containsKey(it) } ?: UUID.randomUUID().toString()
        val screen = exchange.requestHeaders.getFirst("referer")?.removePrefix("app://")?.substringAfter("/", "")
        val answers = JsonArray()
        for (element in JsonParser.parseString(body).asJsonArray) {
            val command = element.asJsonObject
            val id = command.get("id").asString
            val params = command.getAsJsonObject("params") ?: JsonObject()
            val profile = profiles.getOrPut(profileId) { LinkedHashMap() }
            val result = JsonObject()
            when (val method = command.get("method").asString) {
                "getProfile" -> {
                    result.addProperty("profileId", profileId)
                    result.addProperty("domainGroup", domainGroup)
                    result.add("segments", segmentsOf(profile))
                }
                "getProperties" -> {
                    val hash = profile.toSortedMap().toString().hashCode().toString()
                    result.addProperty("hash", hash)
                    if (params.get("hash")?.takeUnless { it.isJsonNull }?.asString != hash) {
                        val names = params.get("properties")?.takeUnless { it.isJsonNull }?.asJsonArray?.map { it.asString }
                        val properties = JsonObject()
                        profile.filterKeys { names == null || it in names }.forEach { (name, values) ->
                            properties.add(name, Gson().toJsonTree(values))
                        }
                        result.add("properties", properties)
                    }
                }
                "setProperties", "addProperties", "incrementProperties" ->
                    for ((name, values) in params.getAsJsonObject("properties").entrySet()) {
                        val list = values.asJsonArray.map { it.asString }
                        when (method) {
                            "setProperties" -> profile[name] = list.toMutableList()
                            "addProperties" -> profile.getOrPut(name) { mutableListOf() }.addAll(list)
                            else -> profile[name] = mutableListOf(
                                ((profile[name]?.firstOrNull()?.toLongOrNull() ?: 0L) + list.first().toLong()).toString()
                            )
                        }
                    }
                "deleteProfile" -> {
                    profiles.remove(profileId)
                    result.addProperty("deleted", profileId)
                    profileId = UUID.randomUUID().toString()
                }
                "getInteractions", "createEvent", "createTimelineEvent" -> {
                    val event = Gson().fromJson(params, Map::class.java).mapKeys { it.key.toString() }
                    events.add(event + mapOf("kind" to method, "profileId" to profileId, "screenName" to screen))
                    if (method == "getInteractions") {
                        val eventType = params.get("eventType").asString
                        val configured = data("interactions.json").asJsonArray.map { it.asJsonObject }.filter {
                            it.get("eventType").asString == eventType && (it.get("screen") == null || it.get("screen").asString == screen)
                        }
                        result.add("interactions", JsonArray().apply { configured.forEach { addAll(it.getAsJsonArray("interactions")) } })
                        result.add("connections", JsonArray().apply { configured.forEach { c -> c.getAsJsonArray("connections")?.let { addAll(it) } } })
                    }
                }
                else -> {
                    answers.add(JsonObject().apply { addProperty("id", id); addProperty("error", "Unknown method $method") })
                    continue
                }
            }
            answers.add(JsonObject().apply { addProperty("id", id); add("result", result) })
        }
        exchange.responseHeaders.add("Set-Cookie", "BCSessionID=$profileId; Path=/")
        exchange.responseHeaders.add("Set-Cookie", "BCDomainGroup=$domainGroup; Path=/")
        respond(exchange, 200, answers.toString())
    }

    /**
     * A segment holds the profiles whose property has the value it names ("equals"), or a first
     * value of at least "min".
     */
    private fun segmentsOf(profile: Map<String, List<String>>): JsonArray {
        val segments = JsonArray()
        for (segment in data("segments.json").asJsonArray.map { it.asJsonObject }) {
            val values = profile[segment.get("property").asString] ?: continue
            val matches = segment.get("equals")?.asString?.let { it in values }
                ?: ((values.firstOrNull()?.toDoubleOrNull() ?: continue) >= segment.get("min").asDouble)
            if (matches) segments.add(JsonObject().apply { addProperty("id", segment.get("id").asString) })
        }
        return segments
    }

    /**
     * Answers each rule of the request with the store's items (items.json): IN_STOCK keeps items in
     * stock, <TAG>_ONLY keeps items tagged <tag>, each boost sorts by the item's number of that name
     * (highest first), and count caps the list. The answer maps rule id to its items.
     */
    private fun recommend(query: Map<String, String>, body: String): String {
        events.add(mapOf("kind" to "recommendations", "rules" to body) + query)
        val items = data("items.json").asJsonObject.getAsJsonArray(query["storeId"] ?: "")?.map { it.asJsonObject } ?: emptyList()
        val answer = JsonObject()
        for (rule in JsonParser.parseString(body).asJsonArray.map { it.asJsonObject }) {
            var chosen = items
            for (filter in rule.getAsJsonArray("filters").map { it.asString }) {
                chosen = when {
                    filter == "IN_STOCK" -> chosen.filter { it.get("inStock").asBoolean }
                    filter.endsWith("_ONLY") -> chosen.filter { item ->
                        item.getAsJsonArray("tags").any { it.asString.equals(filter.removeSuffix("_ONLY"), true) }
                    }
                    else -> chosen
                }
            }
            for (boost in rule.getAsJsonArray("boosts").map { it.asJsonObject.get("id").asString.lowercase() }.reversed()) {
                chosen = chosen.sortedByDescending { it.get(boost)?.asDouble ?: 0.0 }
            }
            rule.get("count")?.takeUnless { it.isJsonNull }?.let { count -> chosen = chosen.take(count.asInt) }
            answer.add(rule.get("id").asString, JsonArray().apply { chosen.forEach { add(it) } })
        }
        return answer.toString()
    }

    /**
     * The events of the geofences (geofences.json) whose circle holds the point asked for.
     */
    private fun geofenceEvents(query: Map<String, String>): String {
        events.add(mapOf("kind" to "geofence") + query)
        val latitude = query["latitude"]?.toDouble() ?: 0.0
        val longitude = query["longitude"]?.toDouble() ?: 0.0
        val answer = JsonArray()
        for (fence in data("geofences.json").asJsonArray.map { it.asJsonObject }) {
            val north = (fence.get("latitude").asDouble - latitude) * 111.2
            val east = (fence.get("longitude").asDouble - longitude) * 111.2 * cos(Math.toRadians(latitude))
            if (sqrt(north * north + east * east) <= fence.get("radiusKm").asDouble) answer.add(fence.get("event"))
        }
        return answer.toString()
    }

    private fun data(name: String): JsonElement =
        JsonParser.parseString(javaClass.getResource("/elrifen-stub/$name")!!.readText())

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }
}
