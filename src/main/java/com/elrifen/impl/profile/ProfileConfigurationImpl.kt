/*
 * Holds one enabled flag that survives process death by serializing the whole object to a file
 * with ObjectSerializer. createConfiguration reads it back, and save writes it after each change.
 */
package com.elrifen.impl.profile

import android.content.Context
import com.elrifen.impl.ObjectSerializer
import com.elrifen.impl.configuration.Logger
import java.io.Serializable

/**
 * This class stores the configuration of enabled/disabled. If there is an error reading after
 * process death the default is enabled.
 */
class ProfileConfigurationImpl : Serializable {

    /**
     * This is a getter with no backing field, so the logger is not part of the serialized state
     * and is looked up on each use.
     */
    private val LOG get() = Logger.getInstance("BC_PROFILE")

    @set:Synchronized
    @get:Synchronized
    var isEnabled = true

    @Synchronized
    fun save(fileName: String?, context: Context) {
        try {
            val serializer = ObjectSerializer<ProfileConfigurationImpl>()
            serializer.save(this, fileName, context)
        } catch (e: Exception) {
            LOG.error("Saved configuration failed: ", e)
        }
    }

    companion object {
        fun createConfiguration(filename: String, context: Context): ProfileConfigurationImpl {
            try {
                val serializer = ObjectSerializer<ProfileConfigurationImpl>()
                val impl = serializer.restore(filename, context)
                if (impl != null) {
                    return impl
                }
            } catch (e: Exception) {
            }
            // Reached when restore throws or returns null, so callers always get an instance with
            // the flag at its default.
            return ProfileConfigurationImpl()
        }
    }
}
