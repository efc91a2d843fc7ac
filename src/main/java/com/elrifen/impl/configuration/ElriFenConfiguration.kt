package com.elrifen.impl.configuration

import android.app.Application

/**
 * Holds the configuration for the ElriFen instance.
 */
class ElriFenConfiguration private constructor(
    val application: Application,
    var hostName: String,
    var appID: String = "",
    var isDebugMode: Boolean,
    var simulatorUsername: String = "",
    var simulatorMobileSessionId: String = "",
) {
    /**
     * Every value defaults to an empty string or false, so the constructor never receives null
     * even if a setter is never called.
     */
    class Builder {
        private var isDebugMode: Boolean = false
        private var hostName: String = ""
        private var appID: String = ""
        private var simulatorUsername: String = ""
        private var simulatorMobileSessionId: String = ""

        /**
         * Each call creates a new configuration from the current builder values. The properties
         * are var, so they can still change after building.
         */
        fun build(application: Application) = ElriFenConfiguration(
            application,
            hostName,
            appID,
            isDebugMode,
            simulatorUsername,
            simulatorMobileSessionId,
        )

        /**
         * Set to true to put the current log level for log messages to debug.
         * For extra log messages from the ElriFen instance for troubleshooting purposes when implementing.
         *
         * @param [isDebugMode] Indicates if extra log messages should be shown from the ElriFen instance.
         *
         * Default: false.
         */
        fun setDebugMode(isDebugMode: Boolean): Builder {
            this.isDebugMode = isDebugMode
            return this
        }

        /**
         * Sets the name of the host to make a connection with to send the data to.
         */
        fun setHostName(hostName: String): Builder {
            // The value is not validated, so an empty host name is accepted.
            this.hostName = hostName
            return this
        }

        /**
         * Sets the id of the account to send the data for, overriding the default app id.
         *
         * @param [appID] The app id to use for ElriFen
         */
        fun setOverrideAppId(appID: String): Builder {
            this.appID = appID
            return this
        }

        /**
         * Setting these overrules the recognized data for the simulator, to show more consistent data.
         *
         * @param [simulatorUsername] A static visitor username.
         * @param [simulatorMobileSessionId] A static visitor mobile session id.
         */
        fun setSimulatorData(
            simulatorUsername: String,
            simulatorMobileSessionId: String,
        ): Builder {
            // Both simulator values are always set together; neither can be overridden on its own.
            this.simulatorUsername = simulatorUsername
            this.simulatorMobileSessionId = simulatorMobileSessionId
            return this
        }
    }
}
