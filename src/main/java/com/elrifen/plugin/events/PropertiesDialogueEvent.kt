/*
 * Event carrying variant, position and data strings, named from PROPERTIES_DIALOGUE.
 */
package com.elrifen.plugin.events

data class PropertiesDialogueEvent(var variantId: String, var position: String, var data: String) : Event() {
  override var name = ElriFenEventManager.EventName.PROPERTIES_DIALOGUE.value
}
