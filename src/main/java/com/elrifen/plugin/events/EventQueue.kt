package com.elrifen.plugin.events

class EventQueue {
    private val myQueue = ArrayList<Event>()

    @Synchronized
    fun addEvent(event: Event) {
        myQueue.add(event)
    }

    @Synchronized
    fun clearEvents() {
        myQueue.clear()
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock while events are added or
     * cleared.
     */
    @Synchronized
    fun getQueue(): List<Event> {
        return ArrayList(myQueue)
    }

    /**
     * Keeps only events whose screen name equals the given one and drops all others.
     */
    @Synchronized
    fun removeByScreenName(screenName: String?) {
        val myNewQueue: MutableList<Event> = ArrayList()
        for (event in myQueue) {
            // Without a screen name every event is kept
            if (screenName != null && screenName != event.screenName) continue
            myNewQueue.add(event)
        }
        myQueue.clear()
        myQueue.addAll(myNewQueue)
    }
}
