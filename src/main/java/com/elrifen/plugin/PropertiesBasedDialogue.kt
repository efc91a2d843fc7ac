/*
 * Publishes a dialogue configuration with profile values filled in when the plugin loads. `onLoad`
 * takes the first "config" parameter, or "{}" when it is absent. It substitutes `{{property}}`
 * tokens from the profile and publishes a `PropertiesDialogueEvent` with the interaction id and
 * position name. It also records a view event when the interaction asks for that.
 */
package com.elrifen.plugin

import com.elrifen.ElriFenClient
import com.elrifen.InteractionContext
import com.elrifen.Plugin
import com.elrifen.plugin.events.ElriFenEventManager
import com.elrifen.plugin.events.PropertiesDialogueEvent

class PropertiesBasedDialogue: Plugin {

    private lateinit var elriFenClient: ElriFenClient
    private lateinit var context: InteractionContext

    override fun init(client: ElriFenClient, interactionContext: InteractionContext) {
        this.elriFenClient = client
        this.context = interactionContext

        ElriFenEventManager.getInstance(client)
    }

    override fun getPreloadProperties(): List<String> {
        return listOf()
    }

    override fun onLoad() {
        val configJson = this.context.parameters["config"]?.firstOrNull() ?: "{}"
        val updatedConfigJson = replaceTokens(configJson)
        elriFenClient.getEventManager().publish(PropertiesDialogueEvent(this.context.interactionId, this.context.positionName, updatedConfigJson))
        val frontendViewCount = (this.context.parameters["frontendViewCount"]?.get(0) ?: "")
        // Only the exact value "always" creates a view event here.
        if (frontendViewCount.isNotEmpty() && frontendViewCount == "always") {
            this.elriFenClient.createViewEvent(this.context.interactionId)
        }
    }

    override fun onDestroy() {
    }

    /**
     * The non-greedy pattern makes "{{a}} {{b}}" two separate matches. Profile values ["x","y"]
     * become "x,y". A property with no values leaves its token, e.g. "{{a}}", unchanged. Tokens
     * never span a line break, since `.` does not match newlines.
     */
    internal fun replaceTokens(config:String): String {
        val regex = Regex("\\{\\{(.*?)\\}\\}")
        return regex.replace(config) { matchResult ->
            val property = matchResult.groupValues[1]
            val values = this.elriFenClient.profile.getValues(property).joinToString(",")
            values.ifEmpty { matchResult.value }
        }
    }
}
