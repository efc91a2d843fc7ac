/*
 * Declares the contract for publishing events and subscribing to them by name, plus one lazily
 * created shared instance. getInstance creates the implementation on its first call and returns
 * that same object afterwards. Each publish operation comes as a callback version and a suspend
 * version that returns a Result. Subscriptions carry an identifier that unsubscribe later removes.
 */
package com.elrifen.plugin.events

import com.elrifen.ElriFenClient
import com.elrifen.Callback
import com.elrifen.Result
import java.util.UUID

interface ElriFenEventManager {
  /**
   * Each constant's value is the string that PropertiesDialogueEvent and
   * RecommendationsDialogueEvent use as their name.
   */
  enum class EventName(val value: String) {
    PROPERTIES_DIALOGUE("propertiesDialogueEvent"),
    RECOMMENDATIONS_DIALOGUE("recommendationsDialogueEvent"),
  }

  companion object {

    /**
     * Stays null until the first getInstance call.
     */
    private var elriFenEventManager: ElriFenEventManagerImpl? = null

    @JvmOverloads
    fun getInstance(client: ElriFenClient? = null): ElriFenEventManager {
      if (elriFenEventManager == null) {
        elriFenEventManager = ElriFenEventManagerImpl()
      }
      // A non-null client goes to setElriFenClient on every call, including calls made after the
      // instance exists. A null client leaves the current one as it is.
      client?.let {
        elriFenEventManager!!.setElriFenClient(it)
      }
      return elriFenEventManager!!
    }
  }

  fun clearEvents()

  fun handleAllEvents()

  fun publish(event: Event?, callback: Callback? = null)

  suspend fun publishAsync(event: Event?): Result

  fun publishAdvancedEvent(eventName: String, context: List<String>? = ArrayList(), callback: Callback? = null)

  suspend fun publishAdvancedEventAsync(eventName: String, context: List<String>? = ArrayList()): Result

  fun publishClickEvent(selector: String, context: List<String>? = ArrayList(), callback: Callback? = null)

  suspend fun publishClickEventAsync(selector: String, context: List<String>? = ArrayList()): Result

  fun publishFormSubmitEvent(selector: String, context: List<String>? = ArrayList(), callback: Callback? = null)

  suspend fun publishFormSubmitEventAsync(selector: String, context: List<String>? = ArrayList()): Result

  fun publishUpdateContentEvent(content: String, selector: String? = null, callback: Callback? = null)

  suspend fun publishUpdateContentEventAsync(content: String, selector: String? = null): Result

  fun publishUpdateValuesEvent(selector: String, values: List<String?>?, callback: Callback? = null)

  suspend fun publishUpdateValuesEventAsync(selector: String, values: List<String?>?): Result

  /**
   * The default identifier is a new random UUID for each call. Pass a fixed identifier if you need
   * to unsubscribe later.
   */
  fun subscribe(eventName: EventName?, callbackObject: EventHandler?, onlyOnce: Boolean = false, identifier: String? = UUID.randomUUID().toString())

  fun subscribe(eventName: String, callbackObject: EventHandler?, onlyOnce: Boolean = false, identifier: String? = UUID.randomUUID().toString())

  fun unsubscribe(identifier: String)
  fun setElriFenClient(client: ElriFenClient)
}
