/*
 * Routes events between publishers and plug-in handlers. publish checks that the client is enabled
 * and the event is non-null, stores the event in EventQueue, then dispatches it to the
 * HandlerRegistry's handlers. The typed publish methods only build the matching Event subclass,
 * and each Async variant wraps its callback form with awaitResult. Handlers are registered under
 * an identifier, which unsubscribe and clearEventHandlers use to remove them.
 */
package com.elrifen.plugin.events

import com.elrifen.Callback
import com.elrifen.ElriFenClient
import com.elrifen.Error
import com.elrifen.impl.awaitResult
import java.util.UUID

/**
 * Hands each published event to the handlers subscribed to its name or its class name, and keeps
 * it so that handleAllEvents can hand it to handlers that subscribe later, until clearEvents.
 */
class ElriFenEventManagerImpl internal constructor() : ElriFenEventManager {
    private val handlers = HandlerRegistry()
    private val queue = EventQueue()
    /**
     * Volatile, so a client set on one thread is seen by publish on another.
     */
    @Volatile
    private var client: ElriFenClient? = null

    override fun setElriFenClient(client: ElriFenClient) {
        this.client = client
    }

    override fun clearEvents() = queue.clearEvents()

    /**
     * Dispatches every stored event again, so handlers are called a second time for events they
     * already received.
     */
    override fun handleAllEvents() = queue.getQueue().forEach { dispatch(it) }

    override fun publish(event: Event?, callback: Callback?) {
        // With no client set the check is null, not false, so events are still published before
        // setElriFenClient is called.
        if (client?.isEnabled == false) {
            callback?.onError(Error.NotEnabled)
            return
        }
        if (event == null) {
            callback?.onError(Error.InvalidParameters("Event is null"))
            return
        }
        // The event is queued before dispatch, so a later handleAllEvents call hands it out again,
        // including to handlers it reaches now.
        queue.addEvent(event)
        dispatch(event)
        callback?.onSuccess()
    }

    private fun dispatch(event: Event) {
        // The event is dispatched by both its name and its class name, so for ClickEvent those are
        // "clickEvent" and "com.elrifen.plugin.events.ClickEvent". distinct keeps a handler from
        // being called twice when the two are equal.
        for (name in listOf(event.name, event.javaClass.name).distinct()) {
            for (handler in handlers.getHandlers(name)) {
                // A one-time handler is removed by its id before its onEvent is called.
                if (handler.onlyOnce) {
                    handlers.removeHandlerByUUID(handler.id)
                }
                handler.handler.onEvent(event)
            }
        }
    }

    override suspend fun publishAsync(event: Event?) = awaitResult { publish(event, it) }

    /**
     * A null context becomes an empty list, as in the other typed publish methods.
     */
    override fun publishAdvancedEvent(eventName: String, context: List<String>?, callback: Callback?) =
        publish(AdvancedEvent(eventName, context ?: emptyList()), callback)

    override suspend fun publishAdvancedEventAsync(eventName: String, context: List<String>?) =
        awaitResult { publishAdvancedEvent(eventName, context, it) }

    override fun publishClickEvent(selector: String, context: List<String>?, callback: Callback?) =
        publish(ClickEvent(selector, context ?: emptyList()), callback)

    override suspend fun publishClickEventAsync(selector: String, context: List<String>?) =
        awaitResult { publishClickEvent(selector, context, it) }

    override fun publishFormSubmitEvent(selector: String, context: List<String>?, callback: Callback?) =
        publish(FormSubmitEvent(selector, context ?: emptyList()), callback)

    override suspend fun publishFormSubmitEventAsync(selector: String, context: List<String>?) =
        awaitResult { publishFormSubmitEvent(selector, context, it) }

    override fun publishUpdateContentEvent(content: String, selector: String?, callback: Callback?) =
        publish(UpdateContentEvent(content, selector), callback)

    override suspend fun publishUpdateContentEventAsync(content: String, selector: String?) =
        awaitResult { publishUpdateContentEvent(content, selector, it) }

    override fun publishUpdateValuesEvent(selector: String, values: List<String?>?, callback: Callback?) =
        publish(UpdateValuesEvent(selector, values ?: emptyList()), callback)

    override suspend fun publishUpdateValuesEventAsync(selector: String, values: List<String?>?) =
        awaitResult { publishUpdateValuesEvent(selector, values, it) }

    override fun subscribe(eventName: ElriFenEventManager.EventName?, callbackObject: EventHandler?, onlyOnce: Boolean, identifier: String?) {
        // A null event name subscribes nothing and reports no error.
        eventName?.let { subscribe(it.value, callbackObject, onlyOnce, identifier) }
    }

    override fun subscribe(eventName: String, callbackObject: EventHandler?, onlyOnce: Boolean, identifier: String?) {
        // A null handler is ignored. Without an identifier a random UUID is used, and because it
        // is not returned, that handler cannot be unsubscribed later.
        callbackObject?.let { handlers.subscribe(identifier ?: UUID.randomUUID().toString(), eventName, it, onlyOnce) }
    }

    override fun unsubscribe(identifier: String) = handlers.removeHandlerByUUID(identifier)

    /**
     * Removes the handlers a plug-in subscribed under its interaction id.
     */
    fun clearEventHandlers(identifier: String) = unsubscribe(identifier)
}
