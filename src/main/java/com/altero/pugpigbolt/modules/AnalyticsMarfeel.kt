/*
 * Feeds Marfeel Compass tracking from app analytics calls. setScreen opens a new tracked page,
 * sendEvent only updates the user type from the subscriber status, and setUserInfo sets the site
 * user id and user variables. Compass reads scroll depth from a view, so each screen gets an
 * unattached ScrollView that didScroll resizes and scrolls to mirror the real content. Scrolling
 * is therefore only tracked after setScreen has run with an activity present.
 */
package com.altero.pugpigbolt.modules

import android.graphics.Point
import android.util.Size
import android.view.ViewGroup
import android.widget.ScrollView
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.domain.BoltConfig
import com.altero.pugpigbolt.net.Auth
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider
import com.altero.pugpigbolt.net.analytics.AnalyticsScrollDepthTracking
import com.marfeel.compass.core.model.compass.UserType
import com.marfeel.compass.tracker.CompassTracking

class AnalyticsMarfeel(config: BoltConfig.MarfeelConfig, isAggregate: Boolean) : AnalyticsProvider(config, isAggregate), AnalyticsScrollDepthTracking {

    private val liveDomain: String
    /**
     * Replaced on each setScreen that has an activity, and never added to a layout, so it only
     * carries offsets and size for the tracker.
     */
    private var fakeScrollView: ScrollView? = null

    init {
        liveDomain = config.liveDomain

        val appContext = App.getContext()
        CompassTracking.initialize(appContext, "${config.accountId}")
    }

    override fun setScreen(name: String, dimensions: Map<String, String>) {
        if (App.topmostActivity() != null) {

            fakeScrollView = ScrollView(App.topmostActivity())

            val pugpigUrl = dimensions["pugpigURL"]
            if (pugpigUrl != null && pugpigUrl.length > 0)
            {
                CompassTracking.getInstance().trackNewPage(pugpigUrl, fakeScrollView!!)
            }
            else if (liveDomain.length > 0) {
                CompassTracking.getInstance().trackNewPage("https://" + liveDomain + name,fakeScrollView!!)
            }
            else {
                // With neither a URL nor a live domain no page is tracked and page variables are
                // skipped, though fakeScrollView has already been replaced.
                return
            }

            // Every dimension, pugpigURL included, becomes a page variable of the page just
            // tracked.
            for ((key, value) in dimensions) {
                CompassTracking.getInstance().setPageVar(key, value)
            }
        }
    }

    override fun sendEvent(name: String, category: String, paramName: String?, dimensions: Map<String, String>) {
        // Only the subscriber status is used, and the event name and category are ignored. A
        // status matching no branch leaves the user type unchanged.
        dimensions["pugpigSubscriberStatus"]?.let {
            when (it) {
                Auth.VagueAuthState.ExistingSubscriber.toString(), Auth.VagueAuthState.AmazonSubscriber.toString(), Auth.VagueAuthState.GooglePlaySubscriber.toString() -> {
                    CompassTracking.getInstance().setUserType(UserType.Paid)
                }
                Auth.VagueAuthState.InactiveSubscriber.toString() -> {
                    CompassTracking.getInstance().setUserType(UserType.Logged)
                }
                Auth.VagueAuthState.None.toString() -> {
                    CompassTracking.getInstance().setUserType(UserType.Anonymous)
                }
            }
        }
    }

    override fun setEnabled(enabled: Boolean) {
        // Analytics enablement is passed through as user consent.
        CompassTracking.getInstance().setUserConsent(enabled)
    }

    override fun setUserInfo(userDimensions: MutableMap<String, String>?, userTags: MutableMap<String, MutableList<String>>?) {
        if (userDimensions != null) {
            // The id entry becomes the site user id instead of a user variable.
            userDimensions["id"]?.let {
                CompassTracking.getInstance().setSiteUserId(it)
            }

            for ((key, value) in userDimensions) {
                //This is handled above so skip it to avoid double setting it.
                if ("id".equals(key)) {
                    continue
                }

                CompassTracking.getInstance().setUserVar(key, value)
            }
        }
    }

    override fun didScroll(contentOffset: Point, contentSize: Size) {
        // Does nothing until setScreen has created a view.
        fakeScrollView?.let {
            it.scrollTo(contentOffset.x, contentOffset.y)

            var layoutParams = it.layoutParams
            // A view never added to a parent starts with no layout params, so the first call
            // creates them and later calls resize them in place.
            if (layoutParams == null) {
                layoutParams = ViewGroup.LayoutParams(contentSize.width, contentSize.height)
            } else {
                layoutParams.width = contentSize.width
                layoutParams.height = contentSize.height
            }
            // Reassigning the params, even when the same object was changed in place, applies the
            // new size to the view.
            it.layoutParams = layoutParams
        }
    }
}
