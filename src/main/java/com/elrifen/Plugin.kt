package com.elrifen

import org.json.JSONException

interface Plugin {
    /**
     * Plugin initializer.
     */
    fun init(client: ElriFenClient, interactionContext: InteractionContext)

    /**
     * Called during the destruction of the view hosting the plugin.
     * Use this method to free up resources used by individual plugins, such as listeners.
     */
    fun onDestroy()

    /**
     * Is called when the interaction script is going to be loaded.
     * Optional step, can be used to initialize object.
     */
    @Throws(JSONException::class)
    fun onLoad()

    /**
     * Returns the names of the properties to preload.
     */
    @Throws(JSONException::class)
    fun getPreloadProperties(): List<String>
}
