package com.elrifen.plugin

import com.elrifen.ElriFenClient
import com.elrifen.plugin.events.ElriFenEventManager
import com.elrifen.plugin.events.ElriFenEventManagerImpl
import com.elrifen.plugin.events.Event
import com.elrifen.plugin.events.EventHandler
import org.json.JSONObject

/**
 * Core functionality for all app-level services that need to register listeners for events.
 */
internal abstract class EventServiceBase protected constructor(
    protected val elriFenClient: ElriFenClient,
    private val listenerUUID: String
) : EventHandler {

    /**
     * Rules per event class name. Registering the same rule twice stores it twice, and lists keep
     * registration order.
     */
    private val eventMapping: MutableMap<String, MutableList<JSONObject>> = HashMap()

    private fun addRuleToMap(eventName: String, rule: JSONObject) {
        eventMapping[eventName]?.add(rule) ?: run {
            eventMapping[eventName] = mutableListOf(rule)
        }
    }

    /**
     * Returns the rules (represented as JSONObjects) for the class name of a specific event.
     *
     * @param event  the [Event]
     * @return the rules as a [MutableList] of [JSONObject]
     */
    protected fun getRules(event: Event): MutableList<JSONObject> {
        // Throws if no rule was registered under this event's class name, so call it only for
        // events this service subscribed to.
        return this.eventMapping[event.javaClass.name]!!
    }

    /**
     * Registers an event for the class name and adds the interaction's rule for the event.
     *
     * @param rule  the rule for the event as a [JSONObject]
     * @param className the event class name
     */
    fun registerEvent(rule: JSONObject, className: String) {
        addRuleToMap(className, rule)
    }

    /**
     * Subscribe event listeners for the registered events
     */
    protected fun subscribeListeners() {
        val eventManager = ElriFenEventManager.getInstance() as ElriFenEventManagerImpl
        // One subscription per registered class name. Rules registered after this call get no
        // listener of their own.
        eventMapping.keys.forEach { key ->
            eventManager.subscribe(key, this, false, listenerUUID)
        }
    }
}
