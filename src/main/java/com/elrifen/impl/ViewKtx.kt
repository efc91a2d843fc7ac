package com.elrifen.impl

import android.app.Activity
import android.view.View
import com.elrifen.impl.configuration.Logger

/**
 * Uses the given [selector] to find a view on the given [activity].
 * This function looks first in the resources of the activity's package and afterwards in those of the
 * application's package, when that one differs.
 *
 * @param [selector] given id, starting with a # sign, used to find the view
 *
 * @return The found view or null if no view could be found for the given [selector]
 */
internal fun getView(activity: Activity?, selector: String?): View? {
    // Only a selector beginning with '#' is looked up; " #login" fails because the whitespace is
    // trimmed only after the '#' is dropped, while "# login " resolves to "login".
    val log = Logger.getInstance("BC_INTERACTIONCONTEXT")
    // Read the first character to determine if the id refers to a View.
    return if (selector != null && selector.startsWith("#") && activity?.application != null) {
        // Strip all leading and trailing whitespace
        val viewId = selector.substring(1).trim()
        // Get the local package name.
        val packageName = activity.packageName
        // Get the applications package name.
        val applicationPackageName = activity.application.packageName
        // Both package names are checked in order to get the view from the right R.id class.
        val locations = mutableListOf<String>(packageName)
        // Add the applications package name when it differs from the local one
        if (!packageName.equals(applicationPackageName, true)) {
            // The activity's package is searched first, so a match there wins over the
            // application's package.
            locations.add(applicationPackageName)
        }
        for (location in locations) {
            // Try and find the component id in the location given.
            val resultView = getViewFromPackageResourcesById(location, viewId, activity)
            // If the resultView is null, then this location does not contain the expected component.
            if (resultView != null) {
                log.info("Found view with id '$viewId' in the resource file from package ' $location'")
                return resultView
            }
        }
        log.info("Unable to get the component with id '$viewId' on this activity.")
        null
    } else {
        // Also returned when the selector is null, lacks the '#' prefix, or the activity or its
        // application is missing.
        null
    }
}

/**
 * Gets the view with the [viewId] given expecting it to search in the [location] given in the namespace from the
 * [activity] given.
 * The [location] is the packagename of the namespace to lookup the R class from Android for an id representing a view.
 *
 * @return The [View] if it exists or null otherwise.
 */
private fun getViewFromPackageResourcesById(
    location: String,
    viewId: String,
    activity: Activity,
): View? {
    try {
        // Any failure while loading or reading the generated id class is caught below and treated
        // as "not in this package".
        val declaredFields = Class.forName("$location.R\$id").declaredFields

        for (field in declaredFields) {
            // The match ignores case, and the first matching field wins, so "#Login_Button" finds
            // the field login_button.
            if (field.name.equals(viewId, true)) {
                // This can still be null when the id is not in the current layout; the caller then
                // tries the next package.
                return activity.findViewById(field.getInt(null))
            }
        }
    } catch (e: Exception) {
        return null
    }

    return null
}
