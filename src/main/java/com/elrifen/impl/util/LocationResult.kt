/*
 * A location lookup's outcome: the location, or why none came.
 */
package com.elrifen.impl.util

import android.location.Location

sealed class LocationResult {
    data class Success(val location: Location) : LocationResult()
    data class Error(val reason: String) : LocationResult()
}
