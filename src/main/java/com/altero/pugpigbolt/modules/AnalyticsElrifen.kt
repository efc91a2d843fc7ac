/*
 * Forwards app analytics to the ElriFen SDK. The constructor starts the shared client
 * asynchronously and stores it only once initialization succeeds, so every event, screen, consent
 * and profile call made before then, or after a failure, does nothing. Dimension keys are
 * rewritten to short names before sending.
 */
package com.altero.pugpigbolt.modules

import android.app.Application
import com.elrifen.ElriFenClient
import com.elrifen.Callback
import com.elrifen.impl.configuration.ElriFenConfiguration
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.android.AppUtils
import com.altero.pugpigbolt.domain.BoltConfig
import com.altero.pugpigbolt.net.analytics.Analytics
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider

class AnalyticsElrifen(config: BoltConfig.ElrifenConfig, isAggregate: Boolean) : AnalyticsProvider(config, isAggregate) {

    /**
     * Stays null until the SDK reports successful initialization, and every method reaches it
     * through safe calls.
     */
    var bc: ElriFenClient? = null

    init {
        val context = App.getContext()
        // Without an Application context the SDK is never initialized and bc stays null.
        if (context is Application) {
            val elrifenConfig = ElriFenConfiguration.Builder()
                    .setHostName("https://${config.server}")
                    .setOverrideAppId(config.appId)
                    .setDebugMode(AppUtils.isDebugMode())
                    .build(context)

            ElriFenClient.getInstance().initialize(elrifenConfig, object : Callback {
                override fun onSuccess() {
                    App.getLog().d("ElriFen started")
                    bc = ElriFenClient.getInstance()
                }

                override fun onError(error: com.elrifen.Error) {
                    App.getLog().w("ElriFen Error initializing SDK: $error")
                }
            })
        }
    }

    override fun sendEvent(name: String, category: String, paramName: String?, dimensions: Map<String, String>) {
        bc?.createEvent(name, mappedDimensions(dimensions))
    }

    override fun setScreen(name: String, dimensions: Map<String, String>) {
        // Plugins are destroyed on every screen change, even when no activity is available for the
        // page view.
        bc?.destroyPlugins()

        if (App.topmostActivity() != null) {
            bc?.createPageViewEvent(name, App.topmostActivity(), mappedDimensions(dimensions))
        }
    }

    override fun setEnabled(enabled: Boolean) {
        // While bc is null this compares null with enabled, which is true, but the safe-call
        // assignment then does nothing.
        if (bc?.isEnabled != enabled) {
            bc?.isEnabled = enabled
        }
    }

    override fun setUserInfo(userDimensions: Map<String, String>, userTags: Map<String, List<String>>) {
        // Each key is converted to a dimension and then to its short user-dimension name, and the
        // values are set on the profile that updateProfile below commits.
        userDimensions.forEach { (key, value) ->
            bc?.profile?.setValue(
                    Analytics.UserDimension.shortDimensionFor(
                            Analytics.Dimension.stringDimensionFor(key)
                    ),
                    value)
        }

        bc?.updateProfile(object : Callback {
            override fun onError(error: com.elrifen.Error) {
                App.getLog().w("ElriFen profile error: $error")
            }

            override fun onSuccess() { }
        })
    }

    /**
     * If two keys map to the same short name, mapKeys keeps the later entry's value.
     */
    private fun mappedDimensions(dimensions: Map<String, String>): Map<String, String> = dimensions.mapKeys {
        Analytics.Dimension.shortDimensionFor(
                Analytics.Dimension.stringDimensionFor(it.key)
        )
    }
}
