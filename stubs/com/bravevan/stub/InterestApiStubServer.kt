/*
 * STAND-IN for the app's interest API, used only by the tests and examples: a small HTTP server on
 * 127.0.0.1 (a free port). GET /interests lists the interests of stubs/interest-stub/interests.json
 * with their state; PUT /interests/<id> adds one and DELETE /interests/<id> removes it.
 */
package com.bravevan.stub

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class InterestApiStubServer : AutoCloseable {
    /** id, name and added of each interest, in the data file's order. */
    val interests: MutableList<MutableMap<String, Any>> = Gson().fromJson(
        javaClass.getResource("/interest-stub/interests.json")!!.readText(),
        object : TypeToken<MutableList<MutableMap<String, Any>>>() {}.type
    )
    /** Every call as "METHOD /path". */
    val calls = CopyOnWriteArrayList<String>()
    /** When set, every call is answered with this HTTP status. */
    @Volatile
    var failWith: Int? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/interests") { exchange ->
            val method = exchange.requestMethod
            val path = exchange.requestURI.path
            calls.add("$method $path")
            val interest = interests.firstOrNull { it["id"] == path.removePrefix("/interests/") }
            val status = failWith ?: when {
                method == "GET" && path == "/interests" -> 200
                interest == null -> 404
                method == "PUT" || method == "DELETE" -> 200.also { interest["added"] = method == "PUT" }
                else -> 405
            }
            val body = (if (status == 200) Gson().toJson(if (path == "/interests") interests else interest) else "").toByteArray()
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) } else exchange.close()
        }
        server.start()
    }

    fun isAdded(name: String) = interests.first { it["name"] == name }["added"] == true

    override fun close() = server.stop(0)
}
