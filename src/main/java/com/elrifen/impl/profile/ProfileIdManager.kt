/*
 * Keeps a profile id for each domain group in two places: a cookie held by CookieStorageManager
 * and a map persisted by ProfileIdStorageImpl, keyed by getDomainGroupUrl. Reads try the cookie
 * first and fall back to the map, copying a stored id back into the cookie. Writes update both and
 * then save the map. An enabled flag is persisted separately, and both are loaded once at
 * construction.
 */
package com.elrifen.impl.profile

import android.content.Context
import com.elrifen.impl.configuration.Logger
import com.elrifen.impl.connection.CookieStorageManager
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

class ProfileIdManager(private val context: Context) {
    private val profileIdStorage: ProfileIdStorageImpl
    private val profileIdConfiguration: ProfileConfigurationImpl

    /**
     * The cookie is deleted by name alone, so it goes whichever domain group is passed; only the
     * map entry is scoped to the group.
     */
    fun clearProfileId(hostname: String, domainGroup: String) {
        val domainGroupUrl = getDomainGroupUrl(hostname, domainGroup)
        deleteCookie(PROFILE_ID_COOKIE_NAME)
        profileIdStorage.clearProfileId(domainGroupUrl)
        profileIdStorage.save(PROFILE_ID_FILENAME, context)
    }

    fun getProfileId(hostname: String, domainGroup: String): String? {
        val domainGroupUrl = getDomainGroupUrl(hostname, domainGroup)

        //try to get profileId from cookie manager
        val profileId: String? = CookieStorageManager.getCookie(PROFILE_ID_COOKIE_NAME)
        // The cookie lookup ignores hostname and domainGroup, so any cookie with this name wins
        // over the stored entry for the requested group.
        if (profileId != null) {
            return profileId
        }

        //try to get profileId from local storage
        val storedProfileId = profileIdStorage.getProfileId(domainGroupUrl)
        if (storedProfileId != null) {
            store(storedProfileId, hostname, domainGroup)
        }
        return storedProfileId
    }

    val isEnabled: Boolean
        get() = profileIdConfiguration.isEnabled

    /**
     * The flag is persisted at once, so the value createConfiguration restores after a restart
     * matches the last call.
     */
    fun setEnabled(isEnabled: Boolean) {
        profileIdConfiguration.isEnabled = isEnabled
        profileIdConfiguration.save(PROFILE_ID_CONFIGURATION_FILENAME, context)
    }

    fun setProfileId(profileId: String?, hostname: String, domainGroup: String) {
        if (profileId != null) {
            // A null id leaves the stored entry and the cookie as they are.
            profileIdStorage.setProfileId(profileId, getDomainGroupUrl(hostname, domainGroup))
            store(profileId, hostname, domainGroup)
        }
        profileIdStorage.save(PROFILE_ID_FILENAME, context)
    }

    companion object {
        private const val PROFILE_ID_FILENAME = "bc_profile_id"
        private const val PROFILE_ID_COOKIE_NAME = "BCSessionID"
        private const val PROFILE_ID_CONFIGURATION_FILENAME = "bc_profile_conf"
        private val SYNC_MANAGER_CREATED = AtomicBoolean(false)
        private val LOG = Logger.getInstance("PROFILE_ID")
        /**
         * Builds the storage key; for example, host "h" and group "g" give "h/DG/g/rest/rpc/json".
         */
        private fun getDomainGroupUrl(hostName: String, domainGroup: String): String {
            return "$hostName/DG/$domainGroup/rest/rpc/json"
        }

        fun deleteCookie(cookieName: String) {
            CookieStorageManager.deleteCookie(cookieName)
        }

        /**
         * Formats with English day and month names in UTC, as the RFC 1123 pattern below expects;
         * a new formatter is made on each call, so none is shared between threads.
         */
        fun formatDate(date: Date): String {
            val dateFormatter: DateFormat = SimpleDateFormat(PATTERN_RFC1123, Locale.US)
            dateFormatter.timeZone = TimeZone.getTimeZone("UTC")
            return dateFormatter.format(date)
        }

        private const val PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz"

        fun handleAllCookies(cookies: List<String?>, hostName: String,
                             domainGroupId: String) {
            val domainGroupUrl = getDomainGroupUrl(hostName, domainGroupId)
            for (cookie in cookies) {
                // Cookies whose text starts with the profile id cookie name are skipped, so that
                // cookie is set only through store.
                if (cookie != null && !cookie.startsWith(PROFILE_ID_COOKIE_NAME)) {
                    CookieStorageManager.storeCookie(cookie)
                    LOG.info("Set cookie '$cookie' for url: '$domainGroupUrl'")
                }
            }
        }

        fun getCookieValueFromHeader(name: String?, cookieHeader: String?): String? {
            var result: String? = null
            if (name != null && cookieHeader != null) {
                val cookies = cookieHeader.split(";".toRegex())
                for (cookie in cookies) {
                    // For name "a" and header "x=1; a= 2", the pieces " a" and " 2" trim to "a"
                    // and "2", giving "2". A value containing "=" splits into more than two parts
                    // and is not matched.
                    val values = cookie.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (values.size == 2 && values[0].trim { it <= ' ' } == name) {
                        result = values[1].trim { it <= ' ' }
                        break
                    }
                }
            }
            return result
        }

        fun store(profileId: String?, hostname: String, domainGroupId: String) {
            val domainGroupUrl = getDomainGroupUrl(hostname, domainGroupId)
            val cookie = "$PROFILE_ID_COOKIE_NAME=$profileId"
            LOG.info("Set cookie '$cookie' for url: '$domainGroupUrl'")
            deleteCookie(PROFILE_ID_COOKIE_NAME)
            CookieStorageManager.storeCookie(cookie)
        }
    }

    /**
     * Runs after the property declarations; each load falls back to a fresh instance if its file
     * is missing or unreadable.
     */
    init {
        profileIdStorage = ProfileIdStorageImpl.createProfileIdStorage(PROFILE_ID_FILENAME, context)
        profileIdConfiguration = ProfileConfigurationImpl.createConfiguration(PROFILE_ID_CONFIGURATION_FILENAME, context)
    }
}
