/*
 * A form submit on a selector, published as formSubmitEvent.
 */
package com.elrifen.plugin.events

data class FormSubmitEvent(val selector: String, val context: List<String>) : Event() {
    override var name = "formSubmitEvent"
}
