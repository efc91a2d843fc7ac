/*
 * Implements the client. initialize must run first: it sets configuration and the profile,
 * registers activity tracking and connectivity listening, and reloads the profile. Public calls go
 * through whenEnabled, and network work runs on a supervisor scope on the IO dispatcher. Each
 * request reports to its callback exactly once. The Async variants suspend on those callbacks
 * through awaitResult. Profile changes and timeline events collect in commitLog, which
 * scheduleSync flushes through FlushCommitLogTask. Interaction requests create and start plug-ins
 * from the server's answer.
 */
package com.elrifen.impl

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.View
import com.elrifen.Callback
import com.elrifen.Connection
import com.elrifen.ElriFenClient
import com.elrifen.Error
import com.elrifen.Plugin
import com.elrifen.Segment
import com.elrifen.impl.configuration.ElriFenConfiguration
import com.elrifen.impl.configuration.Logger
import com.elrifen.impl.connection.ConnectivityListener
import com.elrifen.impl.connection.NotSupportedAPIException
import com.elrifen.impl.connection.RESTConnector
import com.elrifen.impl.connection.RESTConnectorCommands
import com.elrifen.impl.connection.RPCConnector
import com.elrifen.impl.connection.RPCConnectorCommands
import com.elrifen.impl.connection.RPCRequestCommand
import com.elrifen.impl.connection.RPCResponseHandler
import com.elrifen.impl.connection.CookieStorageManager
import com.elrifen.impl.profile.Profile
import com.elrifen.impl.tasks.FlushCommitLogTask
import com.elrifen.plugin.events.ElriFenEventManager
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The client behind ElriFenClient.getInstance(). Requests run on its scope, so callbacks come
 * from a background thread.
 */
class ElriFenClientImpl internal constructor() : ElriFenClient {
    private val LOG = Logger.getInstance("BC_CLIENT")

    /**
     * Reading this before initialize throws UninitializedPropertyAccessException, and so does the
     * context getter.
     */
    override lateinit var configuration: ElriFenConfiguration
    /**
     * Set only by a successful initialize. Its isInitialized state is what separates a client that
     * has been set up from one that has not.
     */
    private lateinit var currentProfile: Profile
    override val profile: Profile
        get() = currentProfile

    /**
     * SupervisorJob keeps one failed task from cancelling the others. The handler logs what a task
     * throws.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e ->
        LOG.error("Background task failed: ", e)
    })
    internal val commitLog = CommitLogImpl()
    /**
     * Passed with commitLog to the flush task. preloadProperties clears it once its own batch is
     * answered.
     */
    internal val requestLog = CommitLogImpl()
    internal val flushCommitLogTask = FlushCommitLogTask()
    /**
     * Passed unchanged to every REST and RPC call.
     */
    internal var zoneId: String? = null
    private val rpcConnector = RPCConnector()
    private val restConnector = RESTConnector()
    /**
     * Written from the scope's threads and by onConnectivityChanged, and read on the callers'
     * threads.
     */
    @Volatile
    private var isOnline = true
    @Volatile
    private var currentActivity: WeakReference<Activity>? = null
    /**
     * Empty until setLocale is called. Each plug-in context receives the locale in force when the
     * plug-in is loaded.
     */
    private var locale = ""
    private val pluginClasses = ConcurrentHashMap<String, Class<out Plugin>>()
    /**
     * A copy-on-write list, so destroyPlugins can iterate while loadPlugins adds plug-ins from the
     * scope.
     */
    private val plugins = CopyOnWriteArrayList<Plugin>()

    @Volatile
    override var segments: List<Segment> = emptyList()
        internal set

    override var screenName: String = ""

    /**
     * False until initialize has run; the choice is kept by ProfileIdManager across restarts.
     */
    override var isEnabled: Boolean
        get() = ::currentProfile.isInitialized && currentProfile.profileIdManager.isEnabled
        set(value) {
            // Before initialize there is no profile to hold the flag, so the call is ignored.
            if (!::currentProfile.isInitialized) {
                LOG.warn("Initialize the client before enabling or disabling it.")
                return
            }
            currentProfile.profileIdManager.setEnabled(value)
        }

    /**
     * Throws when no activity has been created or resumed, or when the current one was destroyed
     * or collected.
     */
    override val activity: Activity
        get() = currentActivity?.get() ?: throw IllegalStateException("No activity is shown")

    override val context: Context
        get() = configuration.application

    /**
     * Tracks the activity most recently created or resumed, so plug-ins and getView have one to
     * use.
     */
    private val activityTracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            currentActivity = WeakReference(activity)
        }

        // Created activities count as well, so an activity is known before its first resume.
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = onActivityResumed(activity)
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {
            // Clears the reference only if the destroyed activity is the current one. A destroyed
            // after B resumed leaves B in place.
            if (currentActivity?.get() == activity) currentActivity = null
        }
    }

    override fun initialize(configuration: ElriFenConfiguration, callback: Callback?) {
        // A second call fails with AlreadyEnabled, even when the client is disabled.
        if (::currentProfile.isInitialized) {
            callback?.onError(Error.AlreadyEnabled)
            return
        }
        // isBlank rejects "" and whitespace-only host names. The profile stays unset, so
        // initialize can be called again.
        if (configuration.hostName.isBlank()) {
            callback?.onError(Error.InvalidParameters("Host name is empty"))
            return
        }
        this.configuration = configuration
        Logger.isDebugMode = configuration.isDebugMode
        val application = configuration.application
        val profile = Profile(this)
        // The Profile is built first because the cookie storage takes its domain group.
        CookieStorageManager.initialize(application, configuration.hostName, profile.domainGroup)
        if (configuration.simulatorUsername.isNotEmpty() && configuration.simulatorMobileSessionId.isNotEmpty()) {
            rpcConnector.setSimulatorData(configuration.simulatorUsername, configuration.simulatorMobileSessionId)
        }
        currentProfile = profile
        application.registerActivityLifecycleCallbacks(activityTracker)
        ConnectivityListener(application, this)
        // A disabled client is still fully set up. Every call reports NotEnabled until isEnabled
        // is set true.
        if (!isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }
        scope.launch {
            // The online state is read on the scope before the first reload, so the reload's
            // requests see it.
            isOnline = ConnectivityListener.isOnline(application)
            profile.reloadProfile(callback)
        }
    }

    override suspend fun initializeAsync(configuration: ElriFenConfiguration) = awaitResult { initialize(configuration, it) }

    override fun hasSegment(segmentId: String) = segments.any { it.id == segmentId }

    override fun createProfile(callback: Callback?) = whenEnabled(callback) { profile.reloadProfile(callback) }

    override suspend fun createProfileAsync() = awaitResult { createProfile(it) }

    override fun updateProfile(callback: Callback?) = whenEnabled(callback) { profile.updateProfile(callback) }

    override suspend fun updateProfileAsync() = awaitResult { updateProfile(it) }

    override fun deleteProfile(callback: Callback?) = whenEnabled(callback) { profile.deleteProfile(callback) }

    override suspend fun deleteProfileAsync() = awaitResult { deleteProfile(it) }

    /**
     * New simulator data is sent with every request from now on, and reloads the profile.
     */
    override fun setSimulatorData(userName: String, mobileSessionId: String) {
        // The profile is reloaded, without a callback, only when the connector returns true and
        // the client is enabled.
        if (rpcConnector.setSimulatorData(userName, mobileSessionId) && isEnabled) {
            profile.reloadProfile()
        }
    }

    override fun setLocale(locale: String) {
        this.locale = locale
    }

    override fun createViewEvent(interactionId: String, properties: Map<String, Any>, context: Activity?, callback: Callback?) =
        createInteractionEvent("VIEW", interactionId, properties, callback)

    override suspend fun createViewEventAsync(interactionId: String, properties: Map<String, Any>, context: Activity?) =
        awaitResult { createViewEvent(interactionId, properties, context, it) }

    override fun createClickEvent(interactionId: String, properties: Map<String, Any>, context: Activity?, callback: Callback?) =
        createInteractionEvent("CLICK", interactionId, properties, callback)

    override suspend fun createClickEventAsync(interactionId: String, properties: Map<String, Any>, context: Activity?) =
        awaitResult { createClickEvent(interactionId, properties, context, it) }

    override fun createConversionEvent(interactionId: String, properties: Map<String, Any>, context: Activity?, callback: Callback?) =
        createInteractionEvent("CONVERSION", interactionId, properties, callback)

    override suspend fun createConversionEventAsync(interactionId: String, properties: Map<String, Any>, context: Activity?) =
        awaitResult { createConversionEvent(interactionId, properties, context, it) }

    override fun createEvent(eventType: String, properties: Map<String, Any>, context: Activity?, callback: Callback?) =
        requestInteractions(eventType, properties, context, null, callback)

    override suspend fun createEventAsync(eventType: String, properties: Map<String, Any>, context: Activity?) =
        awaitResult { createEvent(eventType, properties, context, it) }

    override fun createPageViewEvent(screenName: String, context: Activity, properties: Map<String, Any>, callback: Callback?) {
        // The screen name is stored before the request runs, so it stays even if the request
        // fails.
        this.screenName = screenName
        requestInteractions("PAGEVIEW", properties, context, screenName, callback)
    }

    override suspend fun createPageViewEventAsync(screenName: String, context: Activity, properties: Map<String, Any>) =
        awaitResult { createPageViewEvent(screenName, context, properties, it) }

    override fun createRecommendationEvent(storeId: String, action: String, itemIds: List<String>, callback: Callback?) {
        if (storeId.isBlank() || action.isBlank()) {
            // A blank store id or action gives InvalidParameters only when the client is enabled,
            // and NotEnabled otherwise.
            return whenEnabled(callback) { callback?.onError(Error.InvalidParameters("Store id or action is empty")) }
        }
        sendRequest(callback, Error::InternalError) {
            // Item ids are joined without spaces, so ["a","b"] becomes "a,b". A missing profile id
            // is sent as "".
            val parameters = mapOf(
                "storeId" to storeId,
                "action" to action,
                "itemIds" to itemIds.joinToString(","),
                "profileId" to (profile.id ?: "")
            )
            restConnector.execute(configuration.hostName, zoneId, RESTConnectorCommands.createRecommendationEventCommand(parameters))
        }
    }

    override suspend fun createRecommendationEventAsync(storeId: String, action: String, itemIds: List<String>) =
        awaitResult { createRecommendationEvent(storeId, action, itemIds, it) }

    override fun createTimelineEvent(eventType: String, eventDate: Date, properties: Map<String, Any>, callback: Callback?) =
        addTimelineEvent(eventType, properties + ("eventDate" to formatDate(eventDate)), callback)

    override suspend fun createTimelineEventAsync(eventType: String, eventDate: Date, properties: Map<String, Any>) =
        awaitResult { createTimelineEvent(eventType, eventDate, properties, it) }

    override fun createTimelineEventById(eventId: String, eventType: String, eventDate: Date, properties: Map<String, Any>, callback: Callback?) =
        addTimelineEvent(eventType, properties + mapOf("eventId" to eventId, "eventDate" to formatDate(eventDate)), callback)

    override suspend fun createTimelineEventByIdAsync(eventId: String, eventType: String, eventDate: Date, properties: Map<String, Any>) =
        awaitResult { createTimelineEventById(eventId, eventType, eventDate, properties, it) }

    override fun getEventManager() = ElriFenEventManager.getInstance(this)

    override fun destroyPlugins() {
        // Each plug-in gets onDestroy before the list is emptied.
        plugins.forEach { it.onDestroy() }
        plugins.clear()
    }

    override fun registerPluginClass(pluginClass: Class<out Plugin>, className: String) {
        // Registering the same name again replaces the earlier class.
        pluginClasses[className] = pluginClass
    }

    /**
     * The key is the class's binary name, which is the form Class.forName also takes.
     */
    override fun registerPluginClass(pluginClass: Class<out Plugin>) = registerPluginClass(pluginClass, pluginClass.name)

    override fun getView(expression: String): View =
        getView(currentActivity?.get(), expression)
            ?: throw IllegalArgumentException("No view matches '$expression' on the current activity")

    internal fun getRPCConnector() = rpcConnector

    /**
     * Requests go out only when the client is both enabled and online.
     */
    internal fun canSendRequests() = isEnabled && isOnline

    /**
     * Hands both logs, the connector, the configuration and the profile's id manager and cache to
     * the flush task.
     */
    internal fun scheduleSync() {
        flushCommitLogTask.scheduleCommitLogFlush(
            this, scope, rpcConnector, requestLog, commitLog, configuration, profile.profileIdManager, profile.cache
        )
    }

    internal fun disableClient() {
        // The setter stores the flag through ProfileIdManager, so the disabled state lasts across
        // restarts.
        isEnabled = false
    }

    /**
     * Called by ConnectivityListener; back online, the commit log is flushed.
     */
    internal fun onConnectivityChanged(isConnected: Boolean) {
        // Events counted while offline are flushed by scheduleSync when the connection returns.
        isOnline = isConnected
        if (isConnected && isEnabled) {
            scheduleSync()
        }
    }

    /**
     * Runs the blocking REST call on the IO dispatcher. Its exceptions reach the caller.
     */
    internal suspend fun getRecommendations(parameters: Map<String, Any?>): String = withContext(Dispatchers.IO) {
        restConnector.execute(configuration.hostName, zoneId, RESTConnectorCommands.getRecommendationsCommand(parameters))
    }

    internal suspend fun getInteractionEvents(parameters: Map<String, Any?>): String = withContext(Dispatchers.IO) {
        restConnector.execute(configuration.hostName, zoneId, RESTConnectorCommands.getEventsCommand(parameters))
    }

    private fun whenEnabled(callback: Callback?, action: () -> Unit) {
        // NotEnabled is reported on the caller's thread, while the other results come from the
        // scope.
        if (isEnabled) action() else callback?.onError(Error.NotEnabled)
    }

    /**
     * Runs the request on the scope once the client may send; a failure reaches the callback as
     * the error that errorOf makes of its message.
     */
    private fun sendRequest(callback: Callback?, errorOf: (String) -> Error, request: suspend () -> Unit) = whenEnabled(callback) {
        // The order is an enabled check on the caller's thread, then an online check on the scope,
        // then the request. The callback hears exactly one of NoNetworkConnectionError,
        // UnsupportedAndroidAPI, errorOf(message) or success.
        scope.launch {
            if (!canSendRequests()) {
                callback?.onError(Error.NoNetworkConnectionError)
                return@launch
            }
            try {
                request()
            } catch (e: NotSupportedAPIException) {
                LOG.error("Disable client, API is not supported anymore.", e)
                // Disabling the client makes every later call report NotEnabled.
                disableClient()
                callback?.onError(Error.UnsupportedAndroidAPI("API is not supported anymore. ${e.message}"))
                return@launch
            } catch (e: Exception) {
                LOG.error("Request failed: ", e)
                // An exception without a message gives the error "Unknown error".
                callback?.onError(errorOf(e.message ?: "Unknown error"))
                return@launch
            }
            callback?.onSuccess()
        }
    }

    /**
     * Only page views pass a screen name. The domain group comes from the profile.
     */
    private fun execute(commands: List<RPCRequestCommand>, screenName: String? = null) = rpcConnector.execute(
        configuration.appID, configuration.hostName, zoneId, commands, profile.domainGroup, screenName
    )

    /**
     * Offline, the event is counted in the commit log, which is flushed once the network is back.
     */
    private fun createInteractionEvent(eventType: String, interactionId: String, properties: Map<String, Any>, callback: Callback?) {
        if (interactionId.isBlank()) {
            return whenEnabled(callback) { callback?.onError(Error.InvalidParameters("Interaction id is empty")) }
        }
        // Offline, the event is counted and the callback still gets NoNetworkConnectionError. A
        // CLICK on "i1" adds {"CLICK": {"i1": 1}}.
        if (isEnabled && !isOnline) {
            commitLog.addEvent(eventType, interactionId)
        }
        sendRequest(callback, Error::InternalError) {
            execute(listOf(RPCConnectorCommands.getCreateEventCommand(interactionId, eventType, properties)))
        }
    }

    private fun requestInteractions(eventType: String, properties: Map<String, Any>, context: Activity?, screenName: String?, callback: Callback?) {
        if (eventType.isBlank()) {
            return whenEnabled(callback) { callback?.onError(Error.InvalidParameters("Event type is empty")) }
        }
        sendRequest(callback, Error::InteractionRetrievalError) {
            val command = RPCConnectorCommands.getInteractionsCommand(eventType, properties)
            // The answer is found by the command's id within the batch. No answer, or an "error"
            // entry below, ends in InteractionRetrievalError.
            val response = execute(listOf(command), screenName).getById(command.id)
                ?: throw ElriFenException("No interactions answered")
            response.singleMap["error"]?.let { throw ElriFenException(it) }
            // Without a given context the current activity is used, which may be null.
            loadPlugins(response.interactions, response.connections, context ?: currentActivity?.get())
        }
    }

    /**
     * Creates and starts each interaction's plug-in; one that fails is logged and skipped.
     */
    private fun loadPlugins(interactions: List<Interaction>, connections: List<Connection>, activity: Activity?) {
        for (interaction in interactions) {
            try {
                // Registered classes are tried first. asSubclass throws ClassCastException for a
                // class that is not a Plugin, and the catch below logs it.
                val pluginClass = pluginClasses[interaction.pluginClass]
                    ?: Class.forName(interaction.pluginClass).asSubclass(Plugin::class.java)
                // The plug-in class needs a no-argument constructor.
                val plugin = pluginClass.getDeclaredConstructor().newInstance()
                plugin.init(this, InteractionContextImpl(interaction, connections, activity, locale))
                // The plug-in is added before preload and onLoad, so destroyPlugins still reaches
                // it if either throws.
                plugins.add(plugin)
                preloadProperties(plugin.getPreloadProperties())
                plugin.onLoad()
            } catch (e: Exception) {
                LOG.error("Unable to run plug-in '${interaction.pluginClass}' of interaction ${interaction.id}", e)
            }
        }
    }

    /**
     * Sends the pending changes first, so the server's values do not replace newer local ones.
     */
    private fun preloadProperties(names: List<String>) {
        if (names.isEmpty()) return
        val command = RPCConnectorCommands.getGetPropertiesCommand(null, names)
        // The pending changes go in the same batch ahead of the get command. A local "language" =
        // "nl" is therefore stored before the server's value is read.
        val responses = execute(flushCommitLogTask.getFlushCommands(requestLog, commitLog) + command)
        requestLog.clearLog(true, this)
        // The answer to the get command, found by its id, is written into the profile's cache.
        RPCResponseHandler.handleGetPropertiesResponse(responses.getById(command.id), profile.cache)
    }

    private fun addTimelineEvent(eventType: String, properties: Map<String, Any>, callback: Callback?) = whenEnabled(callback) {
        // The blank check runs only when the client is enabled, and a disabled client gets
        // NotEnabled.
        if (eventType.isBlank()) {
            callback?.onError(Error.InvalidParameters("Event type is empty"))
            return@whenEnabled
        }
        // The event is only queued here. Success means it is in the log, not that the server has
        // it.
        commitLog.addTimelineEvent(eventType, properties)
        scheduleSync()
        callback?.onSuccess()
    }

    private fun formatDate(date: Date): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. UTC
        // makes the literal 'Z' true, and Locale.ROOT fixes the digits.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }
}
