/*
 * Holds a connection's id and its named, multi-valued parameters as a plain value.
 */
package com.elrifen.impl

import com.elrifen.Connection

internal data class ConnectionImpl(override val id: String,
                                   override val parameters: Map<String, List<String>>) : Connection
