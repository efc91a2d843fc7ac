/*
 * Batches locally recorded profile changes, events and timeline entries and sends them to the
 * server in the background. scheduleCommitLogFlush pushes a keep-alive deadline forward and starts
 * at most one coroutine running flushData, which calls flush every five seconds until the deadline
 * passes, the client can no longer send requests, or an exception escapes. flush builds its
 * commands through getFlushCommands, puts a get-profile command first, sends the whole batch in
 * one connector call, then clears the request log and reloads the profile if asked to. job and
 * keepAliveUntil are shared by callers and the coroutine, and are written here only under the
 * instance lock.
 */
package com.elrifen.impl.tasks

import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.ElriFenException
import com.elrifen.impl.CacheImpl
import com.elrifen.impl.CommitLogImpl
import com.elrifen.impl.configuration.ElriFenConfiguration
import com.elrifen.impl.configuration.Logger
import com.elrifen.impl.connection.NotSupportedAPIException
import com.elrifen.impl.connection.RPCConnector
import com.elrifen.impl.connection.RPCConnectorCommands
import com.elrifen.impl.connection.RPCRequestCommand
import com.elrifen.impl.connection.RPCResponseHandler
import com.elrifen.impl.profile.ProfileIdManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FlushCommitLogTask {
    /**
     * Holds the running flush coroutine. It is set to null when the loop sees the deadline pass;
     * when the loop stops for any other reason, the finished job stays set.
     */
    internal var job: Job? = null
    private val LOG = Logger.getInstance("BC_CLIENT")
    private val KEEP_ALIVE_PERIOD = 60000L
    private val COMMITLOG_FLUSH_PERIOD = 5000L

    /**
     * Epoch milliseconds after which the loop stops. For example, a schedule call at t=1000 sets
     * it to 61000.
     */
    private var keepAliveUntil = 0L

    /**
     * The delay comes before each flush, so the first send happens five seconds after launch, and
     * a deadline check follows every send.
     */
    private suspend fun flushData(elriFenClient: ElriFenClientImpl, connector: RPCConnector, requestLog: CommitLogImpl, commitLog: CommitLogImpl, configuration: ElriFenConfiguration, profileIdManager: ProfileIdManager, cache: CacheImpl) {
        var cont = true
        while (cont) {
            // Each call to scheduleCommitLogFlush pushes keepAliveUntil 60 s ahead, so the loop
            // keeps flushing every 5 s until 60 s pass with no new schedule call. Stopping clears
            // job under the lock that scheduleCommitLogFlush takes, so a schedule call either comes
            // in time to keep this loop going or launches a new coroutine.
            if (synchronized(this) { (System.currentTimeMillis() >= keepAliveUntil).also { if (it) job = null } }) {
                cont = false
            } else if (!elriFenClient.canSendRequests()) {
                cont = false
            } else {
                // flush handles its own request errors, so this catch mostly sees what escapes it,
                // such as the CancellationException that delay throws when the scope is cancelled.
                // Returning leaves job set, but the job is then inactive, so the next schedule
                // call relaunches.
                try {
                    delay(COMMITLOG_FLUSH_PERIOD)
                    flush(elriFenClient, connector, requestLog, commitLog, configuration, profileIdManager, cache)
                } catch (e: Exception) {
                    LOG.error("Unable to flush commitlog: ", e)
                    return
                }
            }
        }
    }

    /**
     * Blocks on the connector call. When there is nothing to send, it returns before contacting
     * the server or clearing the log.
     */
    internal fun flush(elriFenClient: ElriFenClientImpl, connector: RPCConnector, requestLog: CommitLogImpl, commitLog: CommitLogImpl, configuration: ElriFenConfiguration, profileIdManager: ProfileIdManager, cache: CacheImpl) {
        val commands = getFlushCommands(requestLog, commitLog)
        if (commands.isEmpty()) {
            return
        }

        var updateProfile = false
        // only becomes true once the server has returned a response
        var clearLog = false
        try {
            val rpcRequests: MutableList<RPCRequestCommand> = ArrayList()

            LOG.info("Flush started, profile ID: " + elriFenClient.profile.id)

            // The profile command's id is used below to pick its response out of the batch.
            val command = RPCConnectorCommands.getProfileCommand()
            rpcRequests.add(command)
            rpcRequests.addAll(commands)
            val response = connector.execute(configuration.appID, configuration.hostName, elriFenClient.zoneId, rpcRequests, elriFenClient.profile.domainGroup, null)
            clearLog = true

            val elriFenResponse = response.getById(command.id)
            if (elriFenResponse != null) {
                updateProfile = RPCResponseHandler.handleGetProfileResponse(elriFenResponse, elriFenClient, configuration.hostName, profileIdManager, cache)

                LOG.info("Flush done, profile ID: " + elriFenClient.profile.id)
            }
        } catch (e: NotSupportedAPIException) {
            LOG.error("Disable client, API is not supported anymore (flush).", e)
            elriFenClient.disableClient()
        } catch (e: ElriFenException) {
            LOG.error("Unable to flush profile properties.", e)
        } catch (e: Exception) {
            LOG.error("Unable to flush profile properties. Exception: ", e)
        } finally {
            requestLog.clearLog(clearLog, elriFenClient)
        }

        // Runs after the finally block, so the request log has already been cleared when the
        // profile reloads.
        if (updateProfile) {
            elriFenClient.profile.reloadProfile()
        }
    }

    @Synchronized
    internal fun getFlushCommands(requestLog: CommitLogImpl, commitLog: CommitLogImpl): List<RPCRequestCommand> {
        requestLog.mergeCommitLog(commitLog)
        val commands: MutableList<RPCRequestCommand> = ArrayList()

        val modifiedProperties = requestLog.propertyCommitEntries
        val eventsTriggered = requestLog.eventCommitEntries
        val timelineEvents = requestLog.timelineCommitEntries

        val addProperties: MutableMap<String, Any> = HashMap()
        val setProperties: MutableMap<String, Any> = HashMap()
        val incrementProperties: MutableMap<String, Any> = HashMap()

        // Within one operation type, a later entry for the same name overwrites an earlier one.
        // For example, SET entries of 1 then 2 for "score" send only 2. A name can still appear in
        // more than one of the three maps.
        for ((name, arrayList) in modifiedProperties) {
            for (entry in arrayList) {
                if (entry.type == CommitLogImpl.OperationType.ADD) {
                    addProperties[name] = entry.values
                } else if (entry.type == CommitLogImpl.OperationType.INCREMENT) {
                    incrementProperties[name] = entry.values
                } else {
                    setProperties[name] = entry.values
                }
            }
        }

        if (!addProperties.isEmpty()) {
            commands.add(RPCConnectorCommands.getAddPropertiesCommand(addProperties.toMap()))
        }
        if (!setProperties.isEmpty()) {
            commands.add(RPCConnectorCommands.getSetPropertiesCommand(setProperties))
        }
        if (!incrementProperties.isEmpty()) {
            commands.add(RPCConnectorCommands.getIncrementPropertiesCommand(incrementProperties))
        }

        // Each count expands into that many separate create-event commands. A count of 3 gives
        // three commands, and a count of zero or less gives none.
        for ((triggerName, countEntry) in eventsTriggered) {
            for ((key, value) in countEntry.eventCountMap) {
                for (i in 0 until value) {
                    commands.add(RPCConnectorCommands.getCreateEventCommand(key, triggerName))
                }
            }
        }

        for (entry in timelineEvents) {
            commands.add(RPCConnectorCommands.getTimelineCommand(entry.eventType, entry.properties))
        }

        return commands
    }

    @Synchronized
    internal fun scheduleCommitLogFlush(elriFenClient: ElriFenClientImpl, scope: CoroutineScope, connector: RPCConnector, requestLog: CommitLogImpl, commitLog: CommitLogImpl, configuration: ElriFenConfiguration, profileIdManager: ProfileIdManager, cache: CacheImpl) {
        // Each call moves the deadline to 60 s from now. A call at t=10000 moves it to 70000.
        keepAliveUntil = System.currentTimeMillis() + KEEP_ALIVE_PERIOD

        // Only one flush coroutine runs at a time. Later calls only extend keepAliveUntil. A job
        // that has ended is replaced, also one that ended before its reference was stored here.
        if (job?.isActive != true) {
            job = scope.launch { // launch new coroutine and keep a reference to its Job
                flushData(elriFenClient, connector, requestLog, commitLog, configuration, profileIdManager, cache)
            }
        }
    }
}
