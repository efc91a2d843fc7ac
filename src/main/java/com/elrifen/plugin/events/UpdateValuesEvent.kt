/*
 * Possibly-null new values for a selector, published as updateValuesEvent.
 */
package com.elrifen.plugin.events

data class UpdateValuesEvent(val selector: String, val values: List<String?>) : Event() {
    override var name = "updateValuesEvent"
}
