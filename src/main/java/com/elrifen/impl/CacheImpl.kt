/*
 * Keeps the profile's property values, domain group, hash and property labels in one Serializable
 * object. ObjectSerializer writes that object to a file after every change. createCache restores
 * it, or starts empty, and then supplies the file name and context that the transient fields lose
 * on serialization. save() skips writing until that context is set, and it logs failures instead
 * of throwing them.
 */
package com.elrifen.impl

import android.content.Context
import com.elrifen.impl.configuration.Logger
import java.io.Serializable

/**
 * The profile's properties as last known here, kept in a file so they survive a restart. Every
 * change is written at once.
 */
class CacheImpl private constructor() : Serializable {
    /**
     * Transient, so these are not written out. createCache sets them again after each restore.
     */
    @Transient
    private var filename: String? = null
    @Transient
    private var context: Context? = null

    private val values = LinkedHashMap<String, ArrayList<String>>()

    /**
     * The map returned is new, but its value lists are the cache's own lists.
     */
    @get:Synchronized
    val properties: Map<String, Collection<String>>
        get() = LinkedHashMap(values)

    var domainGroup: String? = null
        set(value) {
            field = value
            save()
        }

    var hash: String? = null
        set(value) {
            field = value
            save()
        }

    var propertyLabels: Map<String, Map<String, String>> = HashMap()
        set(value) {
            // Stores a copy of the outer map, so later changes to the caller's map are not seen.
            field = HashMap(value)
            save()
        }

    @Synchronized
    fun setProperties(name: String, newValues: Collection<String>) {
        values[name] = ArrayList(newValues)
        save()
    }

    @Synchronized
    fun addProperties(name: String, newValues: Collection<String>) {
        // Appends and keeps duplicates: ["a"] plus ["a","b"] gives ["a","a","b"].
        values.getOrPut(name) { ArrayList() }.addAll(newValues)
        save()
    }

    @Synchronized
    fun clearProperties() {
        values.clear()
        save()
    }

    @Synchronized
    private fun save() {
        val context = context ?: return
        try {
            // On failure the change stays in memory while the file keeps its older contents.
            ObjectSerializer<CacheImpl>().save(this, filename, context)
        } catch (e: Exception) {
            Logger.getInstance("BC_PROFILE").error("Saving the cache failed: ", e)
        }
    }

    companion object {
        fun createCache(filename: String, context: Context): CacheImpl {
            // A missing or unreadable file, or a null result, gives an empty cache.
            val cache = try {
                ObjectSerializer<CacheImpl>().restore(filename, context)
            } catch (e: Exception) {
                null
            } ?: CacheImpl()
            cache.filename = filename
            cache.context = context
            return cache
        }
    }
}
