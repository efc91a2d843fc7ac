/*
 * New content for an optional selector, published as updateContentEvent.
 */
package com.elrifen.plugin.events

data class UpdateContentEvent(val content: String, val selector: String?) : Event() {
    override var name = "updateContentEvent"
}
