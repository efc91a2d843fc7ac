/*
 * A click on a selector, published under the name clickEvent.
 */
package com.elrifen.plugin.events

data class ClickEvent(val selector: String, val context: List<String>) : Event() {
    override var name = "clickEvent"
}
