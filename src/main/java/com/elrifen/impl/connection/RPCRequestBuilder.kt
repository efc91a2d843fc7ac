package com.elrifen.impl.connection

import com.google.gson.Gson

/**
 * Writes a batch of commands as the JSON array the RPC endpoint reads:
 * [{"id":"c1","method":"getProfile","params":{}}, ...].
 */
internal class RPCRequestBuilder(private val commands: List<RPCRequestCommand>) {
    val requests: String
        get() = Gson().toJson(commands.map { mapOf("id" to it.id, "method" to it.method, "params" to it.params) })
}
