package com.elrifen.impl.connection

import com.elrifen.Connection
import com.elrifen.Segment
import com.elrifen.impl.Interaction

/**
 * Returns the response from the ElriFen API.
 */
internal data class ElriFenResponse(
    val singleMap: Map<String, String> = mapOf(),
    val nestedMap: Map<String, Map<String, String>> = mapOf(),
    val properties: Map<String, List<String>> = mapOf(),
    val interactions: List<Interaction> = listOf(),
    val connections: List<Connection> = listOf(),
    val segments: List<Segment> = listOf(),
) {
    /**
     * Returns the nested map without its "result" entry.
     */
    val labels: Map<String, Map<String, String>>
        get() {
            // This copies the map, so removing the entry leaves nestedMap unchanged. If there is
            // no "result" key, the copy holds the same entries.
            val result = nestedMap.toMutableMap()
            result.remove("result")
            return result
        }
}
