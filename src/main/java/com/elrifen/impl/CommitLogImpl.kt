/*
 * Collects pending profile changes, event counts and timeline events until a flush sends them.
 * Each property has an ordered list of operations, merged as they arrive. Each event type counts
 * its occurrences per interaction id, and the timeline keeps every event in order. All reads and
 * writes hold the log's lock, and the getters return copies, so logging can go on during a flush.
 * clearLog empties the log only after the server answers. mergeCommitLog replays another log into
 * this one under these same merge rules.
 */
package com.elrifen.impl

import com.elrifen.impl.configuration.Logger

/**
 * Profile changes and events not yet sent to the server. It keeps at most one entry of each kind
 * per property, so that a flush sends every change: values added after a set extend that set,
 * and increments add up.
 */
class CommitLogImpl {
    enum class OperationType { ADD, SET, INCREMENT }

    /**
     * The values list is mutable so that later adds can extend the entry in place.
     */
    class PropertyEntry(val type: OperationType, val values: MutableList<String>)

    /** Occurrences of one event type, counted per interaction id. */
    class EventCountEntry(val eventCountMap: MutableMap<String, Int> = HashMap())

    class TimelineEntry(val eventType: String, val properties: Map<String, Any>)

    /**
     * Insertion order keeps properties in the order they were first changed.
     */
    private val properties = LinkedHashMap<String, MutableList<PropertyEntry>>()
    private val events = LinkedHashMap<String, EventCountEntry>()
    private val timeline = ArrayList<TimelineEntry>()

    /**
     * The entries and their value lists are copied, so a flush sees a fixed snapshot.
     */
    @get:Synchronized
    val propertyCommitEntries: Map<String, List<PropertyEntry>>
        get() = properties.mapValues { (_, entries) -> entries.map { PropertyEntry(it.type, ArrayList(it.values)) } }

    @get:Synchronized
    val eventCommitEntries: Map<String, EventCountEntry>
        get() = events.mapValues { EventCountEntry(HashMap(it.value.eventCountMap)) }

    /**
     * The list is new, but the TimelineEntry objects and their property maps are shared.
     */
    @get:Synchronized
    val timelineCommitEntries: List<TimelineEntry>
        get() = ArrayList(timeline)

    @Synchronized
    fun setProperties(name: String, values: Collection<String>) {
        // A set drops every earlier entry for the name. For example, add ["a"], then increment
        // "2", then set ["b"] leaves only SET ["b"].
        properties[name] = mutableListOf(PropertyEntry(OperationType.SET, values.toMutableList()))
    }

    @Synchronized
    fun addProperties(name: String, values: Collection<String>) {
        val entries = properties.getOrPut(name) { mutableListOf() }
        // The first SET or ADD entry takes the values, so set ["x"] then add ["y"] gives SET
        // ["x","y"]. An increment keeps its own entry.
        val entry = entries.firstOrNull { it.type != OperationType.INCREMENT }
        if (entry != null) {
            entry.values.addAll(values)
        } else {
            entries.add(PropertyEntry(OperationType.ADD, values.toMutableList()))
        }
    }

    @Synchronized
    fun incrementProperty(name: String, value: String) {
        val entries = properties.getOrPut(name) { mutableListOf() }
        val entry = entries.firstOrNull { it.type == OperationType.INCREMENT }
        if (entry != null) {
            // Both texts are parsed as Int, so "3" then "2" gives "5". Text that is not an integer
            // throws NumberFormatException.
            entry.values[0] = (entry.values[0].toInt() + value.toInt()).toString()
        } else {
            entries.add(PropertyEntry(OperationType.INCREMENT, mutableListOf(value)))
        }
    }

    @Synchronized
    fun addEvent(eventType: String, interactionId: String) {
        // Counting starts at 1, so two clicks on interaction "i1" give {"i1": 2}.
        events.getOrPut(eventType) { EventCountEntry() }.eventCountMap.merge(interactionId, 1, Int::plus)
    }

    @Synchronized
    fun addTimelineEvent(eventType: String, properties: Map<String, Any>) {
        timeline.add(TimelineEntry(eventType, properties))
    }

    @Synchronized
    fun clear() {
        properties.clear()
        events.clear()
        timeline.clear()
    }

    /**
     * Empties the log once the server has answered; otherwise keeps it for the next flush.
     */
    fun clearLog(serverAnswered: Boolean, client: ElriFenClientImpl) {
        if (serverAnswered) {
            clear()
        } else {
            LOG.warn("Flush got no answer; its changes are kept for the next flush of ${client.configuration.hostName}")
        }
    }

    /**
     * Moves every entry of the other log into this one, after the entries already here.
     */
    fun mergeCommitLog(other: CommitLogImpl) {
        // Takes this log's lock and then the other's. Both locks are reentrant, so the calls to
        // this log's own methods below can take them again.
        synchronized(this) {
            synchronized(other) {
                for ((name, entries) in other.properties) {
                    for (entry in entries) {
                        when (entry.type) {
                            // Entries are replayed through this log's rules. A SET from the other
                            // log therefore replaces what is here, and INCREMENT 3 here plus
                            // INCREMENT 2 there gives 5.
                            OperationType.SET -> setProperties(name, entry.values)
                            OperationType.ADD -> addProperties(name, entry.values)
                            OperationType.INCREMENT -> incrementProperty(name, entry.values[0])
                        }
                    }
                }
                for ((eventType, entry) in other.events) {
                    for ((interactionId, count) in entry.eventCountMap) {
                        events.getOrPut(eventType) { EventCountEntry() }.eventCountMap.merge(interactionId, count, Int::plus)
                    }
                }
                timeline.addAll(other.timeline)
                // The other log is emptied so its entries are not sent twice.
                other.clear()
            }
        }
    }

    private companion object {
        val LOG = Logger.getInstance("BC_COMMITLOG")
    }
}
