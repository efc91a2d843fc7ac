package com.elrifen.impl.profile

import com.elrifen.Callback
import com.elrifen.Error
import com.elrifen.Result
import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.ElriFenException
import com.elrifen.impl.CacheImpl
import com.elrifen.impl.configuration.Logger
import com.elrifen.impl.connection.NotSupportedAPIException
import com.elrifen.impl.connection.RPCConnectorCommands
import com.elrifen.impl.connection.RPCRequestCommand
import com.elrifen.impl.connection.RPCResponseHandler
import com.elrifen.plugin.events.ElriFenEventManager
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch

/**
 * Profile of the current user, with its properties cached locally and synced through the commit log.
 */
class Profile internal constructor(elriFenClient: ElriFenClientImpl) {

    private var client: ElriFenClientImpl = elriFenClient

    internal var profileIdManager: ProfileIdManager = ProfileIdManager(client.configuration.application)

    /**
     * The cache of properties currently loaded into memory
     */
    internal var cache: CacheImpl = CacheImpl.createCache("bc_cache", client.configuration.application)

    private val LOG: Logger = Logger.getInstance("BC_PROFILE")

    private val PRIVACY_LEGISLATION = "privacy_legislation"
    private val CONSENTED_OBJECTIVES = "consented_objectives"
    private val REFUSED_OBJECTIVES = "refused_objectives"

    @get:Synchronized
    val privacyLegislation: String?
        get() = getValue(PRIVACY_LEGISLATION)
    @get:Synchronized
    val consentedObjectives: Collection<String>
        get() = getValues(CONSENTED_OBJECTIVES)
    /**
     * Reads through getValues, which is synchronized and returns a copy.
     */
    val refusedObjectives: Collection<String>
        get() = getValues(REFUSED_OBJECTIVES)

    /**
     * Returns the ID of this profile.
     *
     * @return String representation of this profile's ID.
     */
    val id: String?
        get() = profileIdManager.getProfileId(
            client.configuration.hostName,
            domainGroup
        )

    /**
     * The domain group of this profile.
     *
     * @return Unique Domain Group of this person
     */
    @get:Synchronized
    val domainGroup: String
        get() = cache.domainGroup ?: "DEFAULT"

    /**
     * The Propertynames for the current profile
     *
     * @return [Collection] with property names
     */
    val profilePropertyNames: Collection<String>
        get() = ArrayList(cache.properties.keys)

    /**
     * The label mapping values with returned object
     *
     * @return Map with <propertyName, <key, label>> or empty map
     */
    val propertyLabels: Map<String, Map<String, String>>
        get() = cache.propertyLabels

    /**
     * Set privacy legislation of this person
     *
     * @param privacyLegislation name of the privacy legislation
     */
    @Synchronized
    fun setPrivacyLegislation(privacyLegislation: String?) {
        // Returns without any signal when the client is disabled, as there is no callback here.
        if (!client.isEnabled) {
            return
        }
        setValue(PRIVACY_LEGISLATION, privacyLegislation)
    }

    /**
     * Add consented objective of this person
     *
     * @param objectiveId name of consented objective
     * @param callback callback which can be used to handle network errors
     */

    @Synchronized
    fun addConsentedObjective(objectiveId: String, callback: Callback? = null) {
        if (!client.isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }
        return addValue(CONSENTED_OBJECTIVES, objectiveId, callback)
    }

    /**
     * The callback-based call runs synchronously and every path through it calls the callback
     * exactly once, so the continuation is resumed exactly once; a path that skipped the callback
     * would suspend forever, and calling it twice would make the second resume throw.
     */
    suspend fun addConsentedObjectiveAsync(objectiveId: String): Result {
        return suspendCoroutine { continuation ->
            addConsentedObjective(objectiveId, object : Callback {
                override fun onSuccess() {
                    continuation.resume(Result.success())
                }
                override fun onError(error: Error) {
                    continuation.resume(Result.failure(error))
                }
            })
        }
    }

    /**
     * Set consented objectives of this person
     *
     * @param objectiveIds list of objectives that are consented
     */
    @Synchronized
    fun setConsentedObjectives(objectiveIds: Collection<String>?) {
        if (!client.isEnabled) {
            return
        }
        // A null collection is treated as empty, which clears every consented objective.
        setValues(CONSENTED_OBJECTIVES, objectiveIds ?: emptyList())
    }

    /**
     * Add refused objective of this person
     *
     * @param objectiveId name of refused objective
     * @param callback callback which can be used to handle network errors
     */
    @Synchronized
    fun addRefusedObjective(objectiveId: String, callback: Callback? = null) {
        if (!client.isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }
        return addValue(REFUSED_OBJECTIVES, objectiveId, callback)
    }

    /**
     * Relies on addRefusedObjective calling its callback exactly once on every path, as the
     * continuation may be resumed only once.
     */
    suspend fun addRefusedObjectiveAsync(objectiveId: String): Result {
        return suspendCoroutine { continuation ->
            addRefusedObjective(objectiveId, object : Callback {
                override fun onSuccess() {
                    continuation.resume(Result.success())
                }
                override fun onError(error: Error) {
                    continuation.resume(Result.failure(error))
                }
            })
        }
    }

    /**
     * Set refused objectives of this person
     *
     * @param objectiveIds list of objectives that are refused
     */
    @Synchronized
    fun setRefusedObjectives(objectiveIds: Collection<String>?) {
        if (!client.isEnabled) {
            return
        }
        // A null collection is treated as empty, which clears every refused objective.
        setValues(REFUSED_OBJECTIVES, objectiveIds ?: emptyList())
    }

    /**
     * Sets a value for this profile. If a value was already set, it will be overwritten.
     *
     * @param property The name of the property.
     * @param value The value for the property.
     * @param callback callback which can be used to handle network errors
     */
    @Synchronized
    fun setValue(property: String, value: String?, callback: Callback? = null) {
        if (!client.isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }
        // A null value becomes an empty list, which clears the property rather than storing a
        // null.
        if (value != null) {
            setValues(property, listOf(value), callback)
        } else {
            setValues(property, emptyList(), callback)
        }
    }

    /**
     * Relies on setValue calling its callback exactly once on every path, as the continuation may
     * be resumed only once.
     */
    suspend fun setValueAsync(property: String, value: String?): Result {
        return suspendCoroutine { continuation ->
            setValue(property, value, object : Callback {
                override fun onSuccess() {
                    continuation.resume(Result.success())
                }
                override fun onError(error: Error) {
                    continuation.resume(Result.failure(error))
                }
            })
        }
    }

    /**
     * Sets multiple values for this profile. If values were already set for this property, they will be overwritten.
     *
     * @param property The name of the property.
     * @param values The values for the property.
     * @param callback callback which can be used to handle network errors
     */
    @Synchronized
    fun setValues(property: String, values: Collection<String>, callback: Callback? = null) {
        if (!client.isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }
        if (property.isBlank()) {
            callback?.onError(Error.InvalidParameters("Property is empty"))
            return
        }
        // The cache is written first so getValue sees the change at once, and the commit log keeps
        // it until the scheduled sync sends it.
        cache.setProperties(property, values)
        client.commitLog.setProperties(property, values)
        client.scheduleSync()
        callback?.onSuccess()
    }

    suspend fun setValuesAsync(property: String, values: Collection<String>): Result {
        return suspendCoroutine { continuation ->
            setValues(property, values, object : Callback {
                override fun onSuccess() {
                    continuation.resume(Result.success())
                }
                override fun onError(error: Error) {
                    continuation.resume(Result.failure(error))
                }
            })
        }
    }

    /**
     * Adds a value to a profile property. If no value was previously set for this profile property, then a new value is created,
     * otherwise the given value is added to the existing value(s).
     *
     * @param property The name of the property.
     * @param value The value for the property.
     * @param callback callback which can be used to handle network errors
     */
    @Synchronized
    fun addValue(property: String, value: String, callback: Callback? = null) {
        if (!client.isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }
        // The callback is passed through, so a blank property or any other failure is reported by
        // addValues exactly once.
        addValues(property, listOf(value), callback)
    }

    suspend fun addValueAsync(property: String, value: String): Result {
        return suspendCoroutine { continuation ->
            addValue(property, value, object : Callback {
                override fun onSuccess() {
                    continuation.resume(Result.success())
                }
                override fun onError(error: Error) {
                    continuation.resume(Result.failure(error))
                }
            })
        }
    }

    /**
     * Adds multiple values for a profile property. If no values were previously set for this profile property, then new values are created,
     * otherwise the given values are added to the existing values.
     *
     * @param property The name of the property.
     * @param values The values for the property.
     * @param callback callback which can be used to handle network errors
     */
    @Synchronized
    fun addValues(property: String, values: Collection<String>, callback: Callback? = null) {
        if (!client.isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }
        // An empty values collection is rejected as well, so nothing is added to the cache or the
        // commit log.
        if (property.isNullOrBlank() || values.isNullOrEmpty()) {
            callback?.onError(Error.InvalidParameters("Property or values are empty"))
            return
        }
        cache.addProperties(property, values)
        client.commitLog.addProperties(property, values)
        client.scheduleSync()
        callback?.onSuccess()
    }

    suspend fun addValuesAsync(property: String, values: Collection<String>): Result {
        return suspendCoroutine { continuation ->
            addValues(property, values, object : Callback {
                override fun onSuccess() {
                    continuation.resume(Result.success())
                }
                override fun onError(error: Error) {
                    continuation.resume(Result.failure(error))
                }
            })
        }
    }

    /**
     * Decrements or increments integer values in a profile property. The given value is added to the existing value.
     * This means, if you want to decrement the value, the value you provide must be negative.
     *
     * @param property The name of the property, the value of which should be incremented or decremented.
     * @param value The value to increment or decrement.
     * @param callback callback which can be used to handle network errors
     */
    @Synchronized
    fun incrementValue(property: String, value: Int, callback: Callback? = null) {
        if (!client.isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }
        if (property.isBlank()) {
            callback?.onError(Error.InvalidParameters("Property is empty"))
            return
        }
        // Only the commit log is changed, not the cache, so getValue keeps returning the old
        // number until a sync or reload brings the server's result back.
        client.commitLog.incrementProperty(property, value.toString())
        client.scheduleSync()
        callback?.onSuccess()
    }

    suspend fun incrementValueAsync(property: String, value: Int): Result {
        return suspendCoroutine { continuation ->
            incrementValue(property, value, object : Callback {
                override fun onSuccess() {
                    continuation.resume(Result.success())
                }
                override fun onError(error: Error) {
                    continuation.resume(Result.failure(error))
                }
            })
        }
    }

    /**
     * Returns a single value of a profile property. If the property has no value assigned null is returned.
     * If a property has multiple values, will return the first value.
     * For retrieving all values, use [.getValues].
     *
     * @param property The name of the property
     * @return String which stores the value for the property.
     */
    @Synchronized
    fun getValue(property: String?): String? {
        if (!client.isEnabled) {
            LOG.warn("Client is not enabled. Unable to get profile value for property $property.")
            return null
        }
        val values: Collection<String>? = cache.properties[property]
        // An empty list counts as no value; otherwise the first element in the collection's
        // iteration order is returned.
        return if (values == null || values.isEmpty()) {
            null
        } else ArrayList(values)[0]
    }

    /**
     * Returns a list of values of a profile property. If the property has no value assigned, an empty list is returned.
     *
     * @param property The name of the property
     * @return the property values
     */
    @Synchronized
    fun getValues(property: String?): Collection<String> {
        if (!client.isEnabled) {
            LOG.warn("Client is not enabled. Unable to get profile values for property $property.")
            return ArrayList()
        }
        // A copy is returned, so changes the caller makes do not reach the cache.
        val values: Collection<String>? = cache.properties[property]
        return if (values == null) {
            ArrayList()
        } else ArrayList(values)
    }

    /**
     * Updates the profile immediately with all interactions from the [.commitLog].
     *
     * @param callback callback which can be used to handle network errors
     */
    internal fun updateProfile(callback: Callback? = null) {
        if (!client.isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }
        // The request runs in the client's scope, so this method returns before it completes and
        // the callback is invoked from that coroutine, not from the caller's thread.
        client.scope.launch {
            // Network availability is checked inside the coroutine, at the moment the request is
            // about to be sent.
            if (!client.canSendRequests()) {
                callback?.onError(Error.NoNetworkConnectionError)
                return@launch
            }

            val profileResponse: Boolean
            try {
                val commands = ArrayList<RPCRequestCommand>()
                val eventManager = ElriFenEventManager.getInstance()
                val flushCommands: List<RPCRequestCommand> = client.flushCommitLogTask.getFlushCommands(client.requestLog, client.commitLog)

                eventManager.clearEvents()
                val hash: String?
                val propertyNames: MutableList<String>

                // Hash and property names are copied into locals so the request is built from one
                // snapshot of the cache.
                synchronized(this@Profile) {
                    hash = cache.hash
                    propertyNames = ArrayList(cache.properties.keys)
                }

                // Reading id goes through profileIdManager with the current host name and domain
                // group.
                LOG.info("Update profile: $id")

                val profileCommand: RPCRequestCommand = RPCConnectorCommands.getProfileCommand()
                val getPropertiesCommand = RPCConnectorCommands.getGetPropertiesCommand(hash, propertyNames)
                // The batch order is the profile command, then the pending commit-log flush, then
                // the property fetch, so the fetch comes after the flushed changes in the request.
                commands.add(profileCommand)
                commands.addAll(flushCommands)
                commands.add(getPropertiesCommand)


                val response = client.getRPCConnector().execute(
                    client.configuration.appID,
                    client.configuration.hostName,
                    client.zoneId,
                    commands,
                    domainGroup,
                    null
                )

                profileResponse = RPCResponseHandler.handleGetProfileResponse(
                    response.getById(profileCommand.id),
                    client,
                    client.configuration.hostName,
                    profileIdManager,
                    cache
                )
                RPCResponseHandler.handleGetPropertiesResponse(
                    response.getById(getPropertiesCommand.id),
                    cache
                )
            } catch (e: NotSupportedAPIException) {
                // Kept before the general Exception catch so an unsupported API disables the
                // client instead of being reported as a plain internal error; later calls then
                // fail with NotEnabled.
                LOG.error("Disable client, API is not supported anymore (update profile).", e)
                client.disableClient()
                callback?.onError(Error.UnsupportedAndroidAPI("API is not supported anymore. ${e.message}"))
                return@launch
            } catch (e: ElriFenException) {
                callback?.onError(Error.InternalError(e.message ?: "Unknown error"))
                return@launch
            } catch (e: Exception) {
                LOG.error("Update profile failed. Exception:", e)
                callback?.onError(Error.InternalError(e.message ?: "Unknown error"))
                return@launch
            }

            // When the profile handler returns true, a full reload follows and the callback passes
            // to reloadProfile, so it is still called exactly once; otherwise success is reported
            // here.
            if (profileResponse) {
                reloadProfile(callback)
            } else {
                callback?.onSuccess()
            }
        }

    }

    /**
     * Refreshes the state of profile
     *
     * @param callback callback which can be used to handle network errors
     */
    internal fun reloadProfile(callback: Callback? = null) {
        if (!client.isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }
        client.scope.launch {
            if (!client.canSendRequests()) {
                callback?.onError(Error.NoNetworkConnectionError)
                return@launch
            }

            val commands: ArrayList<RPCRequestCommand> = ArrayList<RPCRequestCommand>()
            LOG.info("Reload Profile with profile id: $id")

            val profileCommand: RPCRequestCommand = RPCConnectorCommands.getProfileCommand()
            commands.add(profileCommand)

            // Unlike updateProfile, neither the cached hash nor property names are sent with this
            // request.
            val getPropertiesCommand: RPCRequestCommand = RPCConnectorCommands.getGetPropertiesCommand(null, null)
            commands.add(getPropertiesCommand)

            // Stays null unless connected to the simulator, so a normal reload sends no screen
            // name.
            var screenName: String? = null
            // When connected to the simulator, also send a page view with the current screen name
            if (client.getRPCConnector().isConnectedToSimulator()) {
                commands.add(RPCConnectorCommands.getInteractionsCommand("PAGEVIEW", emptyMap()))
                screenName = client.screenName
            }

            try {
                val response = client.getRPCConnector().execute(
                    client.configuration.appID,
                    client.configuration.hostName,
                    client.zoneId, commands, domainGroup, screenName
                )
                val profileResponse = response.getById(profileCommand.id)
                val propertiesResponse = response.getById(getPropertiesCommand.id)

                // A missing profile response is skipped; only a missing properties response counts
                // as a failure.
                if (profileResponse != null) {
                    RPCResponseHandler.handleGetProfileResponse(
                        profileResponse,
                        client, client.configuration.hostName, profileIdManager, cache
                    )
                }

                if (propertiesResponse != null) {
                    val profileProperties = propertiesResponse.properties
                    // Replaces all local state with the server's properties, which also drops
                    // unsent commit-log entries.
                    resetState(profileProperties)
                    LOG.info("Done refreshing")
                    callback?.onSuccess()
                } else {
                    // Without a properties response the local properties and logs are kept.
                    callback?.onError(Error.InternalError("Unable to get profile properties"))
                }
            } catch (e: NotSupportedAPIException) {
                LOG.error("Disable client, API is not supported anymore (refresh).", e)
                client.disableClient()
                callback?.onError(Error.UnsupportedAndroidAPI("API is not supported anymore. ${e.message}"))
            } catch (e: ElriFenException) {
                LOG.error("Unable to get profile properties: ", e)
                callback?.onError(Error.InternalError(e.message ?: "Unknown error"))
            } catch (e: Exception) {
                LOG.error("Unable to get profile properties. Exception: ", e)
                callback?.onError(Error.InternalError(e.message ?: "Unknown error"))
            }
        }
    }

    /**
     * Deletes a profile
     *
     * @param callback callback which can be used to handle network errors
     */
    internal fun deleteProfile(callback: Callback? = null) {
        if (!client.isEnabled) {
            callback?.onError(Error.NotEnabled)
            return
        }
        client.scope.launch {
            if (!client.canSendRequests()) {
                callback?.onError(Error.NoNetworkConnectionError)
                return@launch
            }

            val commands: ArrayList<RPCRequestCommand> = ArrayList<RPCRequestCommand>()
            LOG.info("Delete Profile with profile id: ${id}")

            val deleteProfileCommand: RPCRequestCommand = RPCConnectorCommands.deleteProfileCommand()
            commands.add(deleteProfileCommand)

            try {
                val response = client.getRPCConnector().execute(client.configuration.appID, client.configuration.hostName, client.zoneId, commands, domainGroup, null)
                val deleteProfileResponse = response.getById(deleteProfileCommand.id)

                if (deleteProfileResponse != null) {
                    RPCResponseHandler.handleDeleteProfileResponse(deleteProfileResponse, client.configuration.hostName, profileIdManager)
                    // The stored profile ID for this host and domain group is cleared only after
                    // the server confirms the delete, and before the local state is emptied.
                    profileIdManager.clearProfileId(client.configuration.hostName, domainGroup)
                    resetState(emptyMap())
                    LOG.info("Done deleting profile")
                    callback?.onSuccess()
                } else {
                    // When the response has no delete result, the local ID and properties are left
                    // as they were.
                    callback?.onError(Error.InternalError("Unable to delete profile"))
                }
            } catch (e: NotSupportedAPIException) {
                LOG.error("Disable client, API is not supported anymore (refresh).", e)
                client.disableClient()
                callback?.onError(Error.UnsupportedAndroidAPI("API is not supported anymore. ${e.message}"))
            } catch (e: ElriFenException) {
                LOG.error("Unable to get profile properties: ", e)
                callback?.onError(Error.InternalError(e.message ?: "Unknown error"))
            } catch (e: Exception) {
                LOG.error("Unable to get profile properties. Exception: ", e)
                callback?.onError(Error.InternalError(e.message ?: "Unknown error"))
            }
        }
    }

    /**
     * Sync profile  properties with mobile cache
     *
     * @param profileProperties a [Map] including the current profile properties
     */
    @Synchronized
    internal fun resetState(profileProperties: Map<String, List<String>>) {
        if (!client.isEnabled) {
            LOG.error("Client is not enabled. Unable to reset state.")
            return
        }
        // The commit and request logs are emptied before the cache is rebuilt, so any local change
        // not yet flushed to the server is discarded and the server's properties replace it.
        client.commitLog.clear()
        client.requestLog.clear()
        cache.clearProperties()

        // Each server property replaces the cached one, and properties missing from the map are
        // already gone because of the clear above.
        for ((key, value) in profileProperties) {
            cache.setProperties(key, value)
        }
    }

}
