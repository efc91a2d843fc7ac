/*
 * An immutable description of one interaction at a position within a dialogue, with its parameters
 * grouped first by locale and then by parameter name.
 */
package com.elrifen.impl

data class Interaction(val id: String,
                       val name: String,
                       val interactionTypeId: String,
                       val pluginClass: String,
                       val pluginType: String,
                       val positionId: String,
                       val positionName: String,
                       val dialogueId: String,
                       val dialogueName: String,
                       val defaultLocale: String?,
                       val parameters: Map<String, Map<String, List<String>>> = emptyMap()
)
