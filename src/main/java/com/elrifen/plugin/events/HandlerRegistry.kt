/*
 * Maps an event class name to its subscribed handlers, each kept as a Triple of handler,
 * identifier and once-only flag. Every instance method locks the registry. getHandlers returns a
 * copy, or an empty list for an unknown name, so dispatch can iterate while others subscribe or
 * unsubscribe. An identifier already present under a class name is ignored on a second subscribe.
 * The same identifier may still appear under several names, and removeHandlerByUUID removes it
 * from all of them.
 */
package com.elrifen.plugin.events

class HandlerRegistry {
    private val handlerMap: MutableMap<String, MutableList<Triple>> = HashMap()

    @Synchronized
    fun getHandlers(className: String): List<Triple> {
        var handlers: List<Triple>? = handlerMap[className]
        if (handlers == null) handlers = ArrayList()
        return ArrayList(handlers)
    }

    @Synchronized
    fun removeHandlerByUUID(uuid: String) {
        val newHandlerMap: MutableMap<String, MutableList<Triple>> = HashMap()
        for ((key, value) in handlerMap) {
            val newList = purge(value, uuid)
            // Names left with no handlers are dropped, so the map never keeps empty lists.
            if (!newList.isEmpty()) {
                newHandlerMap[key] = newList
            }
        }
        handlerMap.clear()
        handlerMap.putAll(newHandlerMap)
    }

    @Synchronized
    fun subscribe(uuid: String, className: String, handler: EventHandler, onlyOnce: Boolean = false) {
        var handlers = handlerMap[className]
        if (handlers == null) {
            handlers = ArrayList()
            handlers.add(Triple(handler, uuid, onlyOnce))

            // No mapping, so create one
            handlerMap[className] = handlers
        } else if (!containsUUID(handlers, uuid)) {
            handlers.add(Triple(handler, uuid, onlyOnce))
        }
    }

    companion object {
        fun containsUUID(values: List<Triple>, uuid: String): Boolean {
            for (triple in values) {
                if (uuid == triple.id) return true
            }
            return false
        }

        fun purge(values: List<Triple>, uuid: String): MutableList<Triple> {
            val newValues: MutableList<Triple> = ArrayList()
            for (t in values) {
                if (t.id != uuid) {
                    newValues.add(t)
                }
            }
            return newValues
        }
    }
}
