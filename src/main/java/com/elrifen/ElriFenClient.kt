package com.elrifen

import android.app.Activity
import android.content.Context
import android.view.View
import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.configuration.ElriFenConfiguration
import com.elrifen.impl.profile.Profile
import com.elrifen.plugin.events.ElriFenEventManager
import java.util.Date

/**
 * Single entry point to the SDK, obtained through getInstance. Each callback method has a suspend
 * twin that returns a Result instead. Default property maps are built fresh on every call, so no
 * map is shared between events.
 */
interface ElriFenClient {
    companion object {
        /**
         * Held as the implementation type and created on first use; every caller of getInstance
         * gets this same object for the life of the process.
         */
        private var instance: ElriFenClientImpl? = null

        /**
         * Plain mutable fields with no locking. Set them before other threads start using the
         * client so their reads see the new values.
         */
        var PLATFORM_NAME = ""
        var PLATFORM_VERSION = ""
        /**
         * Stays MOBILE unless the host app assigns another DeviceType.
         */
        var DEVICE = DeviceType.MOBILE

        /**
         * Locks the companion object, so two threads calling this at once cannot each build their
         * own client and lose one.
         */
        @Synchronized
        fun getInstance(): ElriFenClient {
            if (instance == null) {
                instance = ElriFenClientImpl()
            }
            // Cannot be null here, since it was assigned above while the lock was held.
            return instance!!
        }

        const val VERSION = "7.2.0"

        enum class DeviceType {
            MOBILE, FIRE_TV, ANDROID_TV
        }
    }

    /**
     * Initializes the client instance with the provided configuration.
     * The instance needs to be enabled before it can be used to create events.
     *
     * @param configuration the configuration used to initialize the client
     * @param callback Optional completion callback
     */
    fun initialize(configuration: ElriFenConfiguration, callback: Callback? = null)

    /**
     * Suspend counterpart of initialize; completion and failure come back through the returned
     * Result rather than a callback.
     */
    suspend fun initializeAsync(configuration: ElriFenConfiguration): Result

    /**
     * Sets the configuration of the ElriFen client.
     */
    var configuration: ElriFenConfiguration

    /**
     * If enabled, events are sent to the ElriFen Interaction API.
     * If not enabled, no event will be tracked.
     */
    var isEnabled: Boolean

    /**
     * Returns the current activity.
     */
    val activity: Activity

    /**
     * Returns true if client has a segment with the given id; false otherwise.
     */
    fun hasSegment(segmentId: String): Boolean

    /**
     * Returns platform-dependent context object
     */
    val context: Context

    /**
     * Loads & retrieves profile.
     *
     * @param callback Optional completion callback
     */
    fun createProfile(callback: Callback? = null)

    /**
     * Loads & retrieves profile.
     *
     * @return Result indicating success or failure
     */
    suspend fun createProfileAsync(): Result

    /**
     * Refreshes loaded profile.
     *
     * @param callback Optional completion callback
     */
    fun updateProfile(callback: Callback? = null)

    /**
     * Refreshes loaded profile.
     *
     * @return Result indicating success or failure
     */
    suspend fun updateProfileAsync(): Result

    /**
     * Deletes the currently loaded profile.
     *
     * @param callback Optional completion callback
     */
    fun deleteProfile(callback: Callback? = null)

    /**
     * Deletes the currently loaded profile.
     *
     * @return Result indicating success or failure
     */
    suspend fun deleteProfileAsync(): Result

    /**
     * Returns the current profile.
     */
    val profile: Profile

    /**
     * Returns list of segments.
     */
    val segments: List<Segment>

    /**
     * Sets if the simulator is enabled and the data which should be present in the simulator.
     */
    fun setSimulatorData(userName: String, mobileSessionId: String)

    /**
     * Sets the provided current screen name.
     */
    var screenName: String

    /**
     * Sets the locale.
     */
    fun setLocale(locale: String)

    /**
     * Creates view region event with given properties.
     *
     * @param interactionId Interaction ID
     * @param properties Properties map
     * @param callback Optional completion callback
     */
    fun createViewEvent(
        interactionId: String,
        properties: Map<String, Any> = mutableMapOf(),
        context: Activity? = null,
        callback: Callback? = null
    )

    /**
     * Creates view region event with given properties.
     *
     * @param interactionId Interaction ID
     * @param properties Properties map
     * @return Result indicating success or failure
     */
    suspend fun createViewEventAsync(
        interactionId: String,
        properties: Map<String, Any> = mutableMapOf(),
        context: Activity? = null,
    ): Result

    /**
     * Creates click event with given properties.
     *
     * @param interactionId Interaction ID
     * @param properties Properties map
     * @param callback Optional completion callback
     */
    fun createClickEvent(
        interactionId: String,
        properties: Map<String, Any> = mutableMapOf(),
        context: Activity? = null,
        callback: Callback? = null
    )

    /**
     * Creates click event with given properties.
     *
     * @param interactionId Interaction ID
     * @param properties Properties map
     * @return Result indicating success or failure
     */
    suspend fun createClickEventAsync(
        interactionId: String,
        properties: Map<String, Any> = mutableMapOf(),
        context: Activity? = null,
    ): Result

    /**
     * Creates conversion event with given properties.
     *
     * @param interactionId Interaction ID
     * @param properties Properties map
     * @param callback Optional completion callback
     */
    fun createConversionEvent(
        interactionId: String,
        properties: Map<String, Any> = mutableMapOf(),
        context: Activity? = null,
        callback: Callback? = null
    )

    /**
     * Creates conversion event with given properties.
     *
     * @param interactionId Interaction ID
     * @param properties Properties map
     * @return Result indicating success or failure
     */
    suspend fun createConversionEventAsync(
        interactionId: String,
        properties: Map<String, Any> = mutableMapOf(),
        context: Activity? = null,
    ): Result

    /**
     * Creates generic event with given eventType and properties.
     *
     * @param eventType Event type
     * @param properties Properties map
     * @param callback Optional completion callback
     */
    fun createEvent(
        eventType: String,
        properties: Map<String, Any> = mutableMapOf(),
        context: Activity? = null,
        callback: Callback? = null
    )

    /**
     * Creates generic event with given eventType and properties.
     *
     * @param eventType Event type
     * @param properties Properties map
     * @return Result indicating success or failure
     */
    suspend fun createEventAsync(
        eventType: String,
        properties: Map<String, Any>,
        context: Activity? = null,
    ): Result

    /**
     * Creates page view event with given screen name and properties.
     *
     * @param screenName Screen name
     * @param properties Properties map
     * @param callback Optional completion callback
     */
    fun createPageViewEvent(
        screenName: String,
        context: Activity,
        properties: Map<String, Any> = mutableMapOf(),
        callback: Callback? = null
    )

    /**
     * Creates page view event with given screen name and properties.
     *
     * @param screenName Screen name
     * @param properties Properties map
     * @return Result indicating success or failure
     */
    suspend fun createPageViewEventAsync(
        screenName: String,
        context: Activity,
        properties: Map<String, Any> = mutableMapOf(),
    ): Result

    /**
     * Creates recommendation event with given parameters.
     *
     * @param storeId Store ID
     * @param action Action
     * @param itemIds List of item IDs
     * @param callback Optional completion callback
     */
    fun createRecommendationEvent(
        storeId: String,
        action: String,
        itemIds: List<String>,
        callback: Callback? = null
    )

    /**
     * Creates recommendation event with given parameters.
     *
     * @param storeId Store ID
     * @param action Action
     * @param itemIds List of item IDs
     * @return Result indicating success or failure
     */
    suspend fun createRecommendationEventAsync(
        storeId: String,
        action: String,
        itemIds: List<String>
    ): Result

    /**
     * Creates timeline event with given parameters.
     *
     * @param eventType Event type
     * @param eventDate Event date
     * @param properties Properties map
     * @param callback Optional completion callback
     */
    fun createTimelineEvent(
        eventType: String,
        eventDate: Date,
        properties: Map<String, Any>,
        callback: Callback? = null
    )

    /**
     * Creates timeline event with given parameters.
     *
     * @param eventType Event type
     * @param eventDate Event date
     * @param properties Properties map
     * @return Result indicating success or failure
     */
    suspend fun createTimelineEventAsync(
        eventType: String,
        eventDate: Date,
        properties: Map<String, Any>
    ): Result

    /**
     * Creates timeline event with given parameters.
     *
     * @param eventId Event ID
     * @param eventType Event type
     * @param eventDate Event date
     * @param properties Properties map
     * @param callback Optional completion callback
     */
    fun createTimelineEventById(
        eventId: String,
        eventType: String,
        eventDate: Date,
        properties: Map<String, Any>,
        callback: Callback? = null
    )

    /**
     * Creates timeline event with given parameters.
     *
     * @param eventId Event ID
     * @param eventType Event type
     * @param eventDate Event date
     * @param properties Properties map
     * @return Result indicating success or failure
     */
    suspend fun createTimelineEventByIdAsync(
        eventId: String,
        eventType: String,
        eventDate: Date,
        properties: Map<String, Any>
    ): Result

    /**
     * Returns event manager.
     */
    fun getEventManager(): ElriFenEventManager

    /**
     * Destroys all plugins belonging to currently managed interaction scripts.
     * Should be called from the `Activity`'s `onDestroy`.
     */
    fun destroyPlugins()

    /**
     * Registers custom `Plugin` class for the given class name.
     */
    fun registerPluginClass(pluginClass: Class<out Plugin>, className: String)

    /**
     * Registers custom `Plugin` class.
     */
    fun registerPluginClass(pluginClass: Class<out Plugin>)

    /**
     * Declared non-null, so an implementation must return a View or throw.
     */
    fun getView(expression: String): View
}
