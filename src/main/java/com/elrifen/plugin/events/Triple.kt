/*
 * Registry entry pairing a handler with its subscription identifier and once-only flag.
 */
package com.elrifen.plugin.events

class Triple
    (val handler: EventHandler, val id: String, val onlyOnce: Boolean)
