/*
 * Presents one Interaction to callers as an InteractionContext, together with its connections and
 * an optional activity. At construction it picks a single locale's parameter map and copies it
 * into _parameters. getParameters later hands out a fresh outer map built from that copy. The
 * locale is chosen by getLocaleParameters, which falls back from the requested locale to the
 * interaction's default, and then to the first locale present.
 */
package com.elrifen.impl

import android.app.Activity
import android.view.View
import com.elrifen.Connection
import com.elrifen.InteractionContext
import com.elrifen.impl.configuration.Logger

internal class InteractionContextImpl(
    private val interaction: Interaction,
    private val connections: List<Connection>,
    private val activity: Activity?,
    locale: String
) : InteractionContext {
    private val LOG = Logger.getInstance("BC_INTERACTIONCONTEXT")
    private val _parameters = hashMapOf<String, List<String>>()
    private val defaultLocale = interaction.defaultLocale

    /**
     * Example: there are maps for "en" and "fr", the default is "fr", and "de" is requested. "de"
     * is missing and differs from the default, so the call recurses with "fr" and returns that
     * map. Recursion always ends, because the first-locale branch passes an existing key.
     */
    private fun getLocaleParameters(allParameters: Map<String, Map<String, List<String>>>, locale: String): Map<String, List<String>> {
        val allLocales = allParameters.keys
        val localeParameter = allParameters[locale]
        if (localeParameter != null) {
            LOG.info("Locale used: $locale for plugin \'${interaction.pluginClass}\'")
            return localeParameter
        }

        // The inequality check stops an endless loop when the default locale itself is missing.
        if (defaultLocale != null && defaultLocale != locale) {
            LOG.info("The locale \'$locale\' doesn\'t exists, using default locale \'${defaultLocale}\' instead. Based on all locales: $allLocales")
            return getLocaleParameters(allParameters, defaultLocale)
        }

        if (allParameters.isNotEmpty()) {
            // "First" is whatever the key set's iterator yields first, which depends on the map
            // implementation supplied by the parser.
            val firstLocale = allLocales.iterator().next()
            LOG.info("The default locale $locale is not valid, using the first valid locale \'$firstLocale\' instead. Based on all locales: $allLocales")
            return getLocaleParameters(allParameters, firstLocale)
        }

        LOG.info("The interaction doesn\'t contain locales.")
        return hashMapOf()
    }

    init {
        val parameters = interaction.parameters
        // A blank locale with a null default leaves _parameters empty.
        if (locale.isNotBlank()) {
            _parameters.putAll(getLocaleParameters(parameters, locale))
        } else if (defaultLocale != null) {
            _parameters.putAll(getLocaleParameters(parameters, defaultLocale))
        }
    }

    override fun getConnection(id: String) : Connection? {
        if (id.isEmpty()) {
            return null
        }
        // An empty id returns null without searching. Otherwise the first connection with an equal
        // id is returned, or null if none matches.
        return connections.firstOrNull { it.id == id }
    }

    override fun getDialogueId() = interaction.dialogueId
    override fun getDialogueName() = interaction.dialogueName
    override fun getInteractionId() = interaction.id
    override fun getInteractionTypeId() = interaction.interactionTypeId
    override fun getName() = interaction.name
    /**
     * Only the outer map is copied; the lists inside are the same instances held in _parameters.
     */
    override fun getParameters() = HashMap<String, List<String>>(_parameters)
    override fun getPluginType() = interaction.pluginType
    override fun getPositionIdentifier() = interaction.positionId
    override fun getPositionName() = interaction.positionName
    override fun getView(): View? = getView(activity, positionIdentifier)
}
