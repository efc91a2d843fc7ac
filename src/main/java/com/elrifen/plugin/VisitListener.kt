/*
 * Tracks a visitor's visits and page views in profile properties. Each load binds the plugin
 * parameters, then handleNewPageView reads a JSON VisitHistory from a profile property unique to
 * this interaction and decides whether the page view starts a new visit. It updates the counters
 * through handleNewVisit or handleExistingVisit and writes the history back. init must run before
 * onLoad, because it sets the client, the context and the history property name that every later
 * method uses. Each optional output property is written only when its configured name is
 * non-empty.
 */
package com.elrifen.plugin

import com.elrifen.ElriFenClient
import com.elrifen.InteractionContext
import com.elrifen.Plugin
import com.elrifen.impl.configuration.Logger
import com.elrifen.impl.util.NumberUtil
import com.elrifen.plugin.events.ElriFenEventManager
import com.elrifen.plugin.events.ElriFenEventManagerImpl
import com.google.gson.Gson
import java.util.Calendar
import java.util.Date

class VisitListener : Plugin {
    private val LOG = Logger.getInstance("VISIT_LISTENER")

    /** Minutes after the last page view after which a new visit starts */
    private val VISIT_EXPIRE_INTERVAL = 30
    /**
     * Plugin parameter keys.
     */
    private val VISITS_PROPERTY = "visits_property"
    private val NR_VISITS = "nr_visits"
    private val NR_DAYS = "nr_days"
    private val NR_VISITS_PROPERTY = "nr_visits_property"
    private val TOTAL_VISITS_PROPERTY = "total_visits_property"
    private val START_SESSION_PROPERTY = "start_session_property"
    private val NR_PAGE_VIEWS_PROPERTY = "nr_page_views_property"
    private val SESSION_PAGE_VIEWS_PROPERTY = "session_page_views_property"
    private val FIRST_VISIT_DATE_PROPERTY = "first_visit_date_property"
    private val LAST_VISIT_DATE_PROPERTY = "last_visit_date_property"
    private val AVERAGE_VISIT_TIME_PROPERTY = "average_visit_time_property"
    private val TOTAL_VISIT_TIME_PROPERTY = "total_visit_time_property"
    private val DIRECT_VISITS_ONLY = "directVisitsOnly"

    private lateinit var elriFenClient: ElriFenClient
    private lateinit var context: InteractionContext


    /** Plugin parameters. These parameters will be bound to the corresponding values in onLoad() */
    private var visitsProperty = ""
    /**
     * Defaults are kept when a parameter is missing or when its first value fails the
     * NumberUtil.isNaN check.
     */
    private var nrVisits = 100
    private var nrDays = 30
    private var nrVisitsProperty = ""
    private var totalVisitsProperty = ""
    private var startSessionProperty = ""
    private var nrPageViewsProperty = ""
    private var sessionPageViewsProperty = ""
    private var firstVisitDateProperty = ""
    private var lastVisitDateProperty = ""
    private var averageVisitTimeProperty = ""
    private var totalVisitTimeProperty = ""
    private var directVisitsOnly = false

    /** The property name for the custom property in which the visit history is stored.
     */
    private lateinit var visitHistoryProperty : String

    override fun init(client: ElriFenClient, interactionContext: InteractionContext) {
        this.elriFenClient = client
        context = interactionContext
        // Keying the history by interaction id lets several configured interactions keep separate
        // histories in the same profile.
        visitHistoryProperty = "_vl_${context.interactionId}"

        // Called with the client here, while onDestroy later calls the argument-free getInstance
        // and casts the result to ElriFenEventManagerImpl.
        ElriFenEventManager.getInstance(client)
    }

    /**
     * Relies on init having set the lateinit context; handlers are cleared only for this
     * interaction id.
     */
    override fun onDestroy() {
        (ElriFenEventManager.getInstance() as ElriFenEventManagerImpl).clearEventHandlers(context.interactionId)
    }

    /** Parameters from the plugin configuration will be bound into the correct member fields
     */
    override fun onLoad() {
        visitsProperty = context.parameters[VISITS_PROPERTY]?.get(0) ?: ""
        // Only the first value of each parameter list is used.
        if (context.parameters[NR_VISITS] != null && !NumberUtil.isNaN(context.parameters[NR_VISITS]?.get(0))) {
            nrVisits = context.parameters[NR_VISITS]?.get(0)?.toInt() ?: 100
        }
        if (context.parameters[NR_DAYS] != null && !NumberUtil.isNaN(context.parameters[NR_DAYS]?.get(0))) {
            nrDays = context.parameters[NR_DAYS]?.get(0)?.toInt() ?: 30
        }
        nrVisitsProperty = context.parameters[NR_VISITS_PROPERTY]?.get(0) ?: ""
        totalVisitsProperty = context.parameters[TOTAL_VISITS_PROPERTY]?.get(0) ?: ""
        startSessionProperty = context.parameters[START_SESSION_PROPERTY]?.get(0) ?: ""
        nrPageViewsProperty = context.parameters[NR_PAGE_VIEWS_PROPERTY]?.get(0) ?: ""
        sessionPageViewsProperty = context.parameters[SESSION_PAGE_VIEWS_PROPERTY]?.get(0) ?: ""
        firstVisitDateProperty = context.parameters[FIRST_VISIT_DATE_PROPERTY]?.get(0) ?: ""
        lastVisitDateProperty = context.parameters[LAST_VISIT_DATE_PROPERTY]?.get(0) ?: ""
        averageVisitTimeProperty = context.parameters[AVERAGE_VISIT_TIME_PROPERTY]?.get(0) ?: ""
        totalVisitTimeProperty = context.parameters[TOTAL_VISIT_TIME_PROPERTY]?.get(0) ?: ""
        // A nullable String's toBoolean is true only for the text "true", ignoring case, so a
        // missing parameter gives false.
        directVisitsOnly = context.parameters[DIRECT_VISITS_ONLY]?.get(0).toBoolean()

        // Tracking runs once per load and only after every parameter is bound, because the
        // handlers read these fields.
        handleNewPageView()
    }

    /** Returns the names of properties to preload. */
    override fun getPreloadProperties(): List<String> {
        // The history property is always preloaded, and the visits list is added only when
        // configured, since handleNewVisit reads its values.
        val properties = mutableListOf(visitHistoryProperty)
        if (visitsProperty.isNotEmpty()) {
            properties.add(visitsProperty)
        }
        return properties
    }

    /** Retrieves the visits history serialized in JSON
     */
    private fun getVisitsHistory(): VisitHistory {
        val history = elriFenClient.profile.getValue(visitHistoryProperty)
        // A missing or empty value yields an all-zero VisitHistory, so lastVisit is 0 and the page
        // view counts as a new visit.
        return if (history != null && !history.isEmpty()) {
            Gson().fromJson(history, VisitHistory::class.java)
        } else {
            VisitHistory()
        }
    }

    /** Handle the arrival of a page view for an existing visit
     */
    private fun handleExistingVisit(visitsHistory: VisitHistory, now: Calendar) {
        visitsHistory.sessionPageViews++
        if (sessionPageViewsProperty.length > 0) {
            elriFenClient.profile.setValue(sessionPageViewsProperty, visitsHistory.sessionPageViews.toString())
        }

        // Calculate time since previous page view in minutes
        val timeSinceLast = (now.timeInMillis - visitsHistory.lastVisit) / 1000.0 / 60
        visitsHistory.totalVisitTime += timeSinceLast
        if (totalVisitTimeProperty.length > 0) {
            elriFenClient.profile.setValue(totalVisitTimeProperty, Math.round(visitsHistory.totalVisitTime).toString())
        }
        if (averageVisitTimeProperty.length > 0) {
            elriFenClient.profile.setValue(
                averageVisitTimeProperty,
                Math.round(visitsHistory.totalVisitTime / visitsHistory.visits).toString()
            )
        }
    }

    private fun handleNewPageView() {
        // Called from onLoad() for every page view
        val now = Calendar.getInstance()
        val visitsHistory = getVisitsHistory()
        // A new visit starts when the last page view is more than 30 minutes ago
        val newVisit: Boolean
        // A lastVisit of 0 means no history was saved yet.
        if (visitsHistory.lastVisit > 0) {
            val lastPageView = Date(visitsHistory.lastVisit)
            val thirtyMinutesAfterLast = Calendar.getInstance()
            thirtyMinutesAfterLast.time = lastPageView
            thirtyMinutesAfterLast.add(Calendar.MINUTE, VISIT_EXPIRE_INTERVAL)
            // after is strict, so a page view exactly 30 minutes later stays in the same visit,
            // while one at 31 minutes starts a new one.
            newVisit = now.after(thirtyMinutesAfterLast)
        } else {
            newVisit = true
        }
        // If directVisitsOnly and it's a new visit, check if the referrer URL is set. If so, return.
        if (directVisitsOnly && newVisit) {
            val referrerUrl = elriFenClient.profile.getValue("referrerUrl")
            if (referrerUrl != null && referrerUrl.isNotEmpty()) {
                // Returning here skips the save, so the page view is not counted and lastVisit is
                // unchanged; the next page view is again judged as a new visit.
                return
            }
        }

        // Handle visit configuration
        if (newVisit) {
            handleNewVisit(visitsHistory, now)
        } else {
            handleExistingVisit(visitsHistory, now)
        }

        // Update page views count
        visitsHistory.pageViews++
        if (nrPageViewsProperty.length > 0) {
            elriFenClient.profile.setValue(nrPageViewsProperty, visitsHistory.pageViews.toString())
        }
        // The first visit time is set only once, when the stored value is still zero.
        if (visitsHistory.firstVisit == 0L) {
            visitsHistory.firstVisit = now.timeInMillis
            if (firstVisitDateProperty.length > 0) {
                elriFenClient.profile.setValue(firstVisitDateProperty, visitsHistory.firstVisit.toString())
            }
        }

        // Update last visit date
        visitsHistory.lastVisit = now.timeInMillis
        if (lastVisitDateProperty.length > 0) {
            elriFenClient.profile.setValue(lastVisitDateProperty, visitsHistory.lastVisit.toString())
        }
        // The history is saved only after all counters are updated, so a later load sees a
        // consistent state.
        elriFenClient.profile.setValue(visitHistoryProperty, Gson().toJson(visitsHistory))
    }

    /** Handle new visit
     */
    private fun handleNewVisit(visitsHistory: VisitHistory, now: Calendar) {
        visitsHistory.visits++
        visitsHistory.sessionStart = now.timeInMillis
        // The session count is reset to 1 for the page view that opened the visit;
        // handleExistingVisit increments it from there.
        visitsHistory.sessionPageViews = 1
        if (startSessionProperty.length > 0) {
            elriFenClient.profile.setValue(startSessionProperty, visitsHistory.sessionStart.toString())
        }
        if (sessionPageViewsProperty.length > 0) {
            elriFenClient.profile.setValue(sessionPageViewsProperty, visitsHistory.sessionPageViews.toString())
        }
        if (totalVisitsProperty.length > 0) {
            elriFenClient.profile.setValue(totalVisitsProperty, visitsHistory.visits.toString())
        }
        if (visitsProperty.length > 0) {
            // Get visits from the profile
            var existingVisits = elriFenClient.profile.getValues(visitsProperty).toMutableList()

            // Add new visit
            val visitTime = now.timeInMillis.toString()
            // The new timestamp goes to the front, so the local list includes it whichever branch
            // below writes the profile.
            existingVisits.add(0, visitTime)

            // Trim the array to be at most nrVisits
            if (existingVisits.size <= nrVisits) {
                // Within the limit, only the new value is sent to the profile, not the whole list.
                elriFenClient.profile.addValue(visitsProperty, visitTime)
            } else {
                // Sorting compares the timestamps as text, which matches numeric order only while
                // they all have the same number of digits.
                existingVisits.sortByDescending { it }
                // This keeps the nrVisits most recent entries, for example dropping the oldest one
                // when 101 entries meet a limit of 100.
                existingVisits = existingVisits.slice(0 until nrVisits).toMutableList()
                elriFenClient.profile.setValues(visitsProperty, existingVisits)
            }

            // Update nr visits
            if (nrVisitsProperty.length > 0) {
                val leastRecentCal = Calendar.getInstance()
                leastRecentCal.timeInMillis = now.timeInMillis
                leastRecentCal.add(Calendar.DAY_OF_MONTH, -nrDays)
                val leastRecentTimeMs = leastRecentCal.timeInMillis
                // Calendar subtracts calendar days, so the window is nrDays days in milliseconds
                // and may differ from nrDays × 86400000 across a daylight-saving change.
                val timeFilter = now.timeInMillis - leastRecentTimeMs
                val visitsThisPeriod = mutableListOf<String>()
                for (v in existingVisits) {
                    // Only visits strictly inside the window are counted, and the count is at
                    // least 1 because the list holds the visit just added.
                    if (now.timeInMillis - v.toLong() < timeFilter) {
                        visitsThisPeriod.add(v)
                    }
                }
                elriFenClient.profile.setValue(nrVisitsProperty, visitsThisPeriod.size.toString())
            }
        }
    }

    /**
     * This data class is serialized using GSON and then stored as a string in a custom property.
     */
    data class VisitHistory (
        var visits: Int = 0,
        var sessionStart: Long = 0,
        var firstVisit: Long = 0,
        var lastVisit: Long = 0,
        var totalVisitTime: Double = 0.0,
        var pageViews: Int = 0,
        var sessionPageViews: Int = 0)

}
