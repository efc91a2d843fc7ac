/*
 * Holds profile ids keyed by domain group URL and serializes the whole object to a file, but only
 * when a change has marked it dirty since the last save. Every mutator sets the flag and save
 * consumes it, so repeated saves without changes write nothing.
 */
package com.elrifen.impl.profile

import android.content.Context
import com.elrifen.impl.ObjectSerializer
import com.elrifen.impl.configuration.Logger
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap

class ProfileIdStorageImpl : Serializable {

    private val profileIds: MutableMap<String, String> = ConcurrentHashMap()
    /**
     * Because this field is transient, a restored instance starts clean and is written only after
     * its next change.
     */
    @Transient
    private var shouldPersist = false

    @Synchronized
    private fun setLastUpdate() {
        shouldPersist = true
    }

    @Synchronized
    fun clearProfileId(domainGroupUrl: String) {
        profileIds.remove(domainGroupUrl)
        setLastUpdate()
    }

    @Synchronized
    fun getProfileId(domainGroupUrl: String): String? {
        return profileIds[domainGroupUrl]
    }

    @Synchronized
    fun save(fileName: String?, context: Context) {
        if (!shouldPersist()) {
            return
        }
        shouldPersist = false
        // The flag is cleared before writing, so a failed write is not retried until another
        // change marks the object dirty.
        try {
            val serializer = ObjectSerializer<ProfileIdStorageImpl>()
            serializer.save(this, fileName, context)
        } catch (e: Exception) {
            Logger.getInstance("BC_PROFILE").error("Saved profile failed: ", e)
        }
    }

    @Synchronized
    fun setProfileId(profileId: String, domainGroupUrl: String) {
        profileIds[domainGroupUrl] = profileId
        setLastUpdate()
    }

    @Synchronized
    fun shouldPersist(): Boolean {
        val returnValue = shouldPersist
        shouldPersist = false
        return returnValue
    }

    companion object {
        fun createProfileIdStorage(filename: String, context: Context): ProfileIdStorageImpl {
            try {
                val serializer = ObjectSerializer<ProfileIdStorageImpl>()
                val impl = serializer.restore(filename, context)
                if (impl != null) {
                    return impl
                }
            } catch (e: Exception) {
            }
            // Any restore failure or null result yields an empty map.
            return ProfileIdStorageImpl()
        }
    }
}
