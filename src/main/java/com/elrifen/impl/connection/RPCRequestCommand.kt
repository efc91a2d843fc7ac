package com.elrifen.impl.connection

import java.util.concurrent.atomic.AtomicLong

/**
 * One call of an RPC batch; the server answers it under the same id.
 */
internal class RPCRequestCommand(val method: String, val params: Map<String, Any?> = emptyMap()) {
    val id = "c${NEXT_ID.incrementAndGet()}"

    private companion object {
        val NEXT_ID = AtomicLong()
    }
}
