/*
 * Holds pending events in insertion order, and every method locks the queue instance. getQueue
 * returns a copy, so callers can iterate over it while other threads add or clear events.
 */
package com.elrifen.plugin.events

class EventQueue {
    private val queue = ArrayList<Event>()

    @Synchronized
    fun addEvent(event: Event) {
        queue.add(event)
    }

    @Synchronized
    fun clearEvents() {
        queue.clear()
    }

    @Synchronized
    fun getQueue(): List<Event> {
        return ArrayList(queue)
    }

    @Synchronized
    fun removeByScreenName(screenName: String?) {
        val newQueue: MutableList<Event> = ArrayList()
        for (event in queue) {
            // Without a screen name every event is kept
            if (screenName != null && screenName != event.screenName) continue
            newQueue.add(event)
        }
        queue.clear()
        queue.addAll(newQueue)
    }
}
