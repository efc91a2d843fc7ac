/*
 * Checks the location permission and looks up the device's last known location through
 * LocationManager, wrapping the outcome in LocationResult.
 */
package com.elrifen.impl.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager

internal object LocationUtil {
    data class LocationLatLong(val latitude: Double, val longitude: Double)

    /**
     * True when either the fine or the coarse location permission is granted.
     */
    fun hasLocationPermission(context: Context): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * The newest location the device's enabled providers know; needs the location permission.
     */
    @Suppress("MissingPermission")
    suspend fun getCurrentLocation(context: Context): LocationResult {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            ?: return LocationResult.Error("No location service")
        return try {
            // Asks each enabled provider for its last fix and keeps the newest by time. With no
            // provider or no fix, the result is an Error.
            locationManager.getProviders(true)
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
                ?.let { LocationResult.Success(it) }
                ?: LocationResult.Error("No location known")
        } catch (e: SecurityException) {
            // A missing permission surfaces as SecurityException from the provider calls and
            // becomes an Error instead of a crash.
            LocationResult.Error(e.message ?: "Location permission denied")
        }
    }
}
