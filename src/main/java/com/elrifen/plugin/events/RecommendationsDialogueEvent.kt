/*
 * Event carrying variant, position, store and recommendations strings, named from
 * RECOMMENDATIONS_DIALOGUE.
 */
package com.elrifen.plugin.events

data class RecommendationsDialogueEvent(
        var variantId: String,
        var position: String,
        var storeId: String,
        var recommendations: String
) : Event() {
    override var name = ElriFenEventManager.EventName.RECOMMENDATIONS_DIALOGUE.value
}
