package com.elrifen.plugin.events

/**
 * Receives the events it was subscribed to through the event manager.
 */
interface EventHandler {
    fun onEvent(event: Event)
}
