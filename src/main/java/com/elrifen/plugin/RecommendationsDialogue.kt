/*
 * Reads its settings from the interaction parameters, turns the rules JSON into request maps,
 * fetches recommendations through the client implementation in a coroutine and publishes the
 * result as a RecommendationsDialogueEvent. init must run before onLoad, because onLoad and the
 * helpers it calls read the client and context set there. The query builder reads storeId and
 * rules, which are lateinit and only assigned in onLoad. getPreloadProperties returns an empty
 * list until onLoad has parsed the rules.
 */
package com.elrifen.plugin

import com.elrifen.ElriFenClient
import com.elrifen.InteractionContext
import com.elrifen.Plugin
import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.plugin.events.ElriFenEventManager
import com.elrifen.plugin.events.RecommendationsDialogueEvent
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class RecommendationsDialogue : Plugin {
    private val TAG_RULES = "rules"

    // ElriFen classes
    private lateinit var elriFenClient: ElriFenClient
    private lateinit var context: InteractionContext

    lateinit var rules: JSONArray
    lateinit var storeId: String
    var frequencyCap = 0
    var imageWidth = 0
    var imageHeight = 0
    var manualViewCounting = false

    /**
     * Maps each filter to its id, adding "_ONLY" when filterType is SHOW, except for IN_STOCK:
     * {id:"BRAND", filterType:"SHOW"} gives "BRAND_ONLY", and {id:"IN_STOCK", filterType:"SHOW"}
     * gives "IN_STOCK". A rule without "filters" gives an empty list, and a filter missing id or
     * filterType makes getString throw.
     */
    internal fun getRuleFilters(rule: JSONObject): List<String> =
        if (!rule.has("filters")) {
            listOf()
        } else {
            with(rule.getJSONArray("filters")) {
                fun mapFilter(filter: JSONObject) = with(filter) {
                    getString("id") + (
                            if (getString("filterType") == "SHOW" && getString("id") != "IN_STOCK")
                                "_ONLY"
                            else ""
                            )
                }

                (0 until length()).map { getJSONObject(it) }.map { mapFilter(it) }
            }
        }

    /**
     * Returns the rule's algorithm objects after removing a "rampUp" key that is absent or JSON
     * null. A rule without "algorithms" gives an empty list.
     */
    internal fun getBoostFilters(rule: JSONObject): List<JSONObject> =
        if (!rule.has("algorithms")) {
            listOf()
        } else {
            with(rule.getJSONArray("algorithms")) {
                fun removeEmptyProperties(obj: JSONObject): JSONObject {
                    with(obj) {
                        if (!has("rampUp") || isNull("rampUp")) {
                            remove("rampUp")
                        }
                    }

                    return obj
                }

                (0 until length()).map { getJSONObject(it) }.map { removeEmptyProperties(it) }
            }
        }

    /**
     * Builds one map per rule. A rule whose isFallback is true gets id "default" and a null count.
     * Other rules keep their id and take count from optInt("amount"), which is 0 when amount is
     * missing. A rule without isFallback makes getBoolean throw.
     */
    internal fun getRules(): List<Map<String, Any?>> =
        with(rules) {
            fun mapRule(rule: JSONObject): Map<String, Any?> {
                with(rule) {
                    return mapOf(
                        "id" to (if (getBoolean("isFallback")) "default" else getString("id")),
                        "filters" to getRuleFilters(rule),
                        "boosts" to getBoostFilters(rule),
                        "count" to if (getBoolean("isFallback")) null else optInt("amount")
                    )
                }
            }

            (0 until length()).map { getJSONObject(it) }.map { mapRule(it) }

        }

    internal fun getQueryStringParametersForRecommendations(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        // With an empty storeId the map stays empty, so none of the other parameters is sent.
        if (storeId.isEmpty()) return result

        result["storeId"] = storeId
        // A null profile id is sent as an empty string.
        result["profileId"] = elriFenClient.profile.id ?: ""
        result["debug"] = elriFenClient.configuration.isDebugMode

        // Zero or negative values for these three settings are left out rather than sent.
        if (frequencyCap > 0) result["frequencyCap"] = frequencyCap
        if (imageWidth > 0) result["imageWidth"] = imageWidth
        if (imageHeight > 0) result["imageHeight"] = imageHeight
        result["manualViewCounting"] = manualViewCounting

        result["request"] = getRules()

        return result
    }

    /**
     * The cast throws for any client that is not ElriFenClientImpl.
     */
    private suspend fun getItems(): String {
        return (elriFenClient as ElriFenClientImpl).getRecommendations(getQueryStringParametersForRecommendations())
    }

    /**
     * Gives the first value listed for the parameter, or "" when the parameter is absent or has no
     * values.
     */
    internal fun getParameterValue(id: String) =
        context.parameters[id]?.firstOrNull() ?: ""

    override fun init(client: ElriFenClient, interactionContext: InteractionContext) {
        elriFenClient = client
        context = interactionContext
        ElriFenEventManager.getInstance(elriFenClient)
    }

    override fun onDestroy() {
    }

    override fun onLoad() {
        // A missing rules parameter yields "", which JSONArray cannot parse, so onLoad throws
        // before any other field is assigned.
        val rules = getParameterValue(TAG_RULES)
        this.rules = JSONArray(rules)

        this.storeId = getParameterValue("storeId")
        // A value that is absent or not numeric becomes 0, which the query builder treats as
        // unset.
        this.frequencyCap = getParameterValue("frequencyCap").toIntOrNull() ?: 0
        this.imageWidth = getParameterValue("imageWidth").toIntOrNull() ?: 0
        this.imageHeight = getParameterValue("imageHeight").toIntOrNull() ?: 0
        // toBoolean is true only for "true", ignoring case. Any other text gives false.
        this.manualViewCounting = getParameterValue("manualViewCounting").toBoolean()

        val coroutineScope = (elriFenClient as ElriFenClientImpl).scope
        // The request runs in the client's scope. The event is built and published only after
        // getItems returns.
        coroutineScope.launch {
            RecommendationsDialogueEvent(
                    context.interactionId,
                    context.positionName,
                    storeId,
                    getItems()
                )
                .also {
                    elriFenClient.getEventManager().publish(it)
                }
        }
    }

    override fun getPreloadProperties(): List<String> {
        // This check avoids reading the lateinit rules before onLoad has assigned it.
        return if (::rules.isInitialized) {
            getProperties(rules)
        } else {
            listOf()
        }
    }

    /**
     * Collects every non-empty "property" from the metaDataFilters of all rules, in order, keeping
     * duplicates. For example,
     * [{metaDataFilters:[{property:"color"},{property:""}]},{metaDataFilters:[{property:"color"}]}]
     * gives ["color","color"]. Entries that are not JSON objects are skipped.
     */
    internal fun getProperties(rules: JSONArray): List<String> =
        fun(): List<String> {
            return with(rules) {
                fun getPropertyFromMetaDataFilter(metaDataFilter: JSONObject): String =
                    metaDataFilter.optString("property", "")

                fun filterProperties(metaDataFilter: String): Boolean =
                    metaDataFilter
                        .let { property ->
                            property.isNotEmpty()
                        }

                fun addToList(list: List<String>, metaDataFilter: JSONObject): List<String> {
                    return list
                        .let { properties ->
                            val property = getPropertyFromMetaDataFilter(metaDataFilter)
                            if (filterProperties(property)) {
                                properties.plus(property)
                            } else {
                                properties
                            }
                        }
                }

                fun addPropertiesFromRule(rule: JSONObject): List<String> {
                    with(rule) {
                        return if (!has("metaDataFilters")) {
                            listOf()
                        } else {
                            // When metaDataFilters is present but is not an array, optJSONArray
                            // returns null and the rule contributes an empty list.
                            optJSONArray("metaDataFilters")
                                ?.let { metaDataFilters ->
                                    with(metaDataFilters) {
                                        (0 until length()).mapNotNull { optJSONObject(it) }
                                    }
                                }
                                ?.fold(listOf<String>(), { acc, metaDataFilter ->
                                    addToList(acc, metaDataFilter)
                                })
                            ?: listOf()
                        }

                    }

                }

                (0 until length())
                    .map { optJSONObject(it) }
                    .fold(listOf<String>(), { acc, rule ->
                        rule?.let { j ->
                            acc.plus(addPropertiesFromRule(j))
                        } ?: acc
                    })
            }
        }.invoke()
}
