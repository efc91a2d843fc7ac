package com.elrifen

/**
 * A connection that the server answers beside an interaction, with its parameters by name.
 */
interface Connection {
    val id: String
    val parameters: Map<String, List<String>>
}
