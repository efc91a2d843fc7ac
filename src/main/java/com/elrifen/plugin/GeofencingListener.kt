/*
 * Finds events for the device's location and publishes them to the client's event manager. After
 * `init` stores the client and interaction context, `onLoad` starts a coroutine. The coroutine
 * resolves a latitude/longitude and builds query parameters from it, the profile id and the
 * interaction ids. It then asks the client for interaction events, parses the JSON reply into a
 * list of `Event` and publishes each one. `init` must run before `onLoad` or the
 * `getQueryStringParametersForGeofencing` and `parseLatLongFromProfile` helpers, because they read
 * the `lateinit` fields.
 */
package com.elrifen.plugin

import android.content.Context
import com.elrifen.ElriFenClient
import com.elrifen.InteractionContext
import com.elrifen.Plugin
import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.configuration.Logger
import com.elrifen.impl.util.LocationUtil
import com.elrifen.impl.util.LocationUtil.LocationLatLong
import com.elrifen.plugin.events.ElriFenEventManager
import com.elrifen.plugin.events.Event
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.launch

class GeofencingListener : Plugin {

    private val LOG = Logger.getInstance("GEOFENCING")
    private lateinit var elriFenClient: ElriFenClient
    private lateinit var context: InteractionContext

    private val GEO_LATLONG_PROPERTY = "mr_geo_latlong"
    private val DEVICETYPE_PROPERTY = "devicetype"

    override fun init(client: ElriFenClient, interactionContext: InteractionContext) {
        this.elriFenClient = client
        this.context = interactionContext

        ElriFenEventManager.getInstance(client)
    }


    /**
     * `mr_geo_latlong` is preloaded because `parseLatLongFromProfile` reads it whenever precise
     * location is not used.
     */
    override fun getPreloadProperties(): List<String> {
        return listOf(GEO_LATLONG_PROPERTY, DEVICETYPE_PROPERTY)
    }

    override fun onLoad() {
        val client = elriFenClient as ElriFenClientImpl

        // The location lookup and the event request run in the client's scope, so `onLoad` returns
        // without waiting for either.
        client.scope.launch {
            val locationLatLong = getLatLong()
            getEvents(locationLatLong)
        }
    }

    override fun onDestroy() {
    }

    internal suspend fun getEvents(locationLatLong: LocationLatLong) {
        val queryStringParameters = getQueryStringParametersForGeofencing(locationLatLong)
        val client = elriFenClient as ElriFenClientImpl
        val jsonResult = client.getInteractionEvents(queryStringParameters)
        LOG.info("Retrieved geofencing events: $jsonResult")
        // The anonymous `TypeToken` subclass keeps the generic `List<Event>` type at runtime so
        // Gson can build `Event` elements.
        val eventListType = object : TypeToken<List<Event>>() {}.type
        // A parse error is logged and nothing is published. An exception thrown by `publish` is
        // caught here too, which stops the remaining events.
        try {
            val events = Gson().fromJson<List<Event>>(jsonResult, eventListType)
            for (event in events) {
                elriFenClient.getEventManager().publish(event)
            }
        } catch (ex: Exception) {
            LOG.error("Failed to parse Geofencing events JSON: " + ex.message)
        }
    }

    /**
     * Falls back to the profile coordinates in three cases: no Android context, no location
     * permission, or an `Error` result from the location lookup.
     */
    internal suspend fun getLatLong(): LocationLatLong {
        val context = this.elriFenClient.context
        if (context == null) {
            LOG.warn("Context is null and precise location cannot be retrieved. Falling back to IP based location.")
            return parseLatLongFromProfile()
        }
        if (!LocationUtil.hasLocationPermission(context)) {
            LOG.warn("Location permission not granted. Falling back to IP based location.")
            return parseLatLongFromProfile()
        }

        return when (val result = LocationUtil.getCurrentLocation(context)) {
            is com.elrifen.impl.util.LocationResult.Success -> {
                LocationLatLong(result.location.latitude, result.location.longitude)
            }
            is com.elrifen.impl.util.LocationResult.Error -> {
                LOG.error("Error getting precise location: ${result.reason}")
                LOG.warn("Falling back to IP based location.")
                parseLatLongFromProfile()
            }
        }
    }


    /**
     * Expects "lat,long", e.g. "52.5,13.4" gives (52.5, 13.4). A missing value, a count other than
     * two, as in "52.5,13.4,7", or a non-numeric part yields (0.0, 0.0).
     */
    internal fun parseLatLongFromProfile(): LocationLatLong {
        val geoLocation = this.elriFenClient.profile.getValue(GEO_LATLONG_PROPERTY)
        if (geoLocation.isNullOrEmpty()) return LocationLatLong(0.0, 0.0)
        val latlong = geoLocation.split(",")
        if (latlong.size != 2) return LocationLatLong(0.0, 0.0)
        val lat = latlong[0].toDoubleOrNull()
        val long = latlong[1].toDoubleOrNull()
        if (lat == null || long == null) return LocationLatLong(0.0, 0.0)
        return LocationLatLong(lat, long)
    }

    /**
     * A null profile id is sent as an empty string. The coordinates stay as `Double` values in the
     * map.
     */
    internal fun getQueryStringParametersForGeofencing(latLong: LocationLatLong): MutableMap<String, Any?> {
        val queryStringParameters =  mutableMapOf<String,Any?>()
        queryStringParameters["profileId"] = elriFenClient.profile.id ?: ""
        queryStringParameters["itemId"] = context.interactionId
        queryStringParameters["interactionTypeId"] = context.interactionTypeId
        queryStringParameters["latitude"] = latLong.latitude
        queryStringParameters["longitude"] = latLong.longitude
        return queryStringParameters
    }

}
