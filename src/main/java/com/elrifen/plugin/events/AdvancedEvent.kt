/*
 * An event named by the caller, carrying its context strings.
 */
package com.elrifen.plugin.events

data class AdvancedEvent(val eventName: String, val context: List<String>) : Event() {
    override var name = eventName
}
