/*
 * Checks, against the stub server, that interaction, timeline and recommendation events arrive
 * with their fields. It also checks that page views run the plugins set for a screen and publish
 * their results through the event manager, and that the event manager hands published events to
 * subscribers. Every test starts with initialize(), and most read back what the stub recorded
 * through server.events or eventsOf. Handlers add to received, a CopyOnWriteArrayList, so a test
 * can read it while work on other threads adds to it. Assertions on results from scheduled work
 * wait behind eventually.
 */
package com.elrifen

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.bravevan.myapplication.MainActivity
import com.bravevan.myapplication.R
import com.elrifen.plugin.events.ElriFenEventManager.EventName
import com.elrifen.plugin.events.Event
import com.elrifen.plugin.events.EventHandler
import com.elrifen.plugin.events.PropertiesDialogueEvent
import com.elrifen.plugin.events.RecommendationsDialogueEvent
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventsAndPluginsTest : ElriFenTestBase() {
    private val received = CopyOnWriteArrayList<Event>()
    private val handler = object : EventHandler {
        override fun onEvent(event: Event) {
            received.add(event)
        }
    }

    /**
     * Builds a plain Activity through Robolectric so the page view has an activity to use, and
     * sends the screen name twice: once as the screen and once as a section property.
     */
    private fun pageView(screen: String): Result {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return await { createPageViewEventAsync(screen, activity, mapOf("section" to screen)) }
    }

    @Test
    fun interactionEventsReachTheServerWithTheirProperties() {
        initialize()
        assertEquals(Result.success(), await { createViewEventAsync("banner", mapOf("slot" to "top")) })
        assertEquals(Result.success(), await { createClickEventAsync("banner") })
        assertEquals(Result.success(), await { createConversionEventAsync("banner", mapOf("value" to 12)) })
        assertEquals(Result.success(), await { createEventAsync("SEARCH", mapOf("query" to "shoes")) })
        // Each event is reduced to its kind, type, interaction id and properties. The stub parses
        // RPC params with Gson into a Map, which turns numbers into Double, so the conversion
        // value 12 comes back as 12.0.
        val events = server.events.map { listOf(it["kind"], it["eventType"], it["interactionId"], it["properties"]) }
        assertTrue(events.contains(listOf("createEvent", "VIEW", "banner", mapOf("slot" to "top"))))
        assertTrue(events.contains(listOf("createEvent", "CLICK", "banner", emptyMap<String, Any>())))
        assertTrue(events.contains(listOf("createEvent", "CONVERSION", "banner", mapOf("value" to 12.0))))
        // createEventAsync reaches the server as a getInteractions call rather than createEvent,
        // and it carries no interaction id.
        assertTrue(events.contains(listOf("getInteractions", "SEARCH", null, mapOf("query" to "shoes"))))

        // Once isEnabled is off, both event kinds return Error.NotEnabled.
        client.isEnabled = false
        assertEquals(Error.NotEnabled, await { createConversionEventAsync("banner") }.error)
        assertEquals(Error.NotEnabled, await { createRecommendationEventAsync("store1", "buy", listOf("shoe-1")) }.error)
    }

    @Test
    fun pageViewRunsThePluginsOfThatScreenInTheChosenLocale() {
        initialize()
        // firstname is set before the page view so the properties dialogue can greet by name,
        // giving the title Hello Ann.
        client.profile.setValue("firstname", "Ann")
        client.getEventManager().subscribe(EventName.PROPERTIES_DIALOGUE, handler)
        assertEquals(Result.success(), pageView("home"))
        // single() also checks that this page view published exactly one PROPERTIES_DIALOGUE
        // event.
        assertEquals("""{"title":"Hello Ann"}""", (received.single() as PropertiesDialogueEvent).data)
        assertEquals("home", server.eventsOf("getInteractions").last()["screenName"])
        // The welcome VIEW event is sent later by scheduled work, hence the wait.
        eventually { server.eventsOf("createEvent").any { it["interactionId"] == "welcome" && it["eventType"] == "VIEW" } }
        assertEquals("1", client.profile.getValue("total_visits"))

        client.setLocale("nl")
        pageView("home")
        assertEquals("""{"title":"Hallo Ann"}""", (received.last() as PropertiesDialogueEvent).data)
        // Two page views seconds apart fall within one visit, so total_visits stays at 1 while
        // page_views goes to 2.
        assertEquals("still one visit within 30 minutes", "1", client.profile.getValue("total_visits"))
        assertEquals("2", client.profile.getValue("page_views"))
        val ninetySecondsAgo = System.currentTimeMillis() - 90_000
        // _vl_visits holds the visit counters as JSON. Writing it back-dates the visit by 90 s, so
        // the next page view sees 1.5 minutes of visit time, which visit_minutes rounds to 2.
        client.profile.setValue("_vl_visits", """{"visits":1,"lastVisit":$ninetySecondsAgo,"firstVisit":$ninetySecondsAgo,"pageViews":2}""")
        pageView("home")
        assertEquals("a minute and a half rounds to two", "2", client.profile.getValue("visit_minutes"))

        // fr is expected to fall back to the default text, not to the nl text set before it.
        client.setLocale("fr")
        // Thirty-one minutes ago is just past the 30-minute gap named in the assertion below, so
        // the next page view counts as a second visit.
        val lastVisit = System.currentTimeMillis() - 31 * 60_000
        client.profile.setValue("_vl_visits", """{"visits":1,"lastVisit":$lastVisit,"firstVisit":$lastVisit,"pageViews":2}""")
        pageView("home")
        assertEquals("an unknown locale falls back to the default", """{"title":"Hello Ann"}""", (received.last() as PropertiesDialogueEvent).data)
        assertEquals("a page view after 30 minutes starts a new visit", "2", client.profile.getValue("total_visits"))
    }

    /**
     * Records each callback in the shared calls list so a test can check which callbacks the
     * client made and in what order.
     */
    class RecordingPlugin : Plugin {
        override fun init(client: ElriFenClient, interactionContext: InteractionContext) {
            calls.add("init ${interactionContext.interactionId}")
        }
        override fun getPreloadProperties() = listOf("shoe_size")
        override fun onLoad() {
            calls.add("onLoad")
        }
        override fun onDestroy() {
            calls.add("onDestroy")
        }
        companion object {
            /**
             * Kept in the companion because the client is given only the class and creates the
             * instance itself, so the test never holds the plugin object.
             */
            val calls = CopyOnWriteArrayList<String>()
        }
    }

    @Test
    fun aRegisteredPluginClassStandsInForItsNameAndIsDestroyed() {
        initialize()
        // Registers RecordingPlugin under the class name com.example.NoSuchPlugin, so a shop page
        // that names that plugin gets a RecordingPlugin instead.
        client.registerPluginClass(RecordingPlugin::class.java, "com.example.NoSuchPlugin")
        pageView("shop")
        // init receives the interaction id "missing" from the interaction context, and onLoad
        // comes after init.
        assertEquals(listOf("init missing", "onLoad"), RecordingPlugin.calls)
        client.destroyPlugins()
        assertEquals("onDestroy", RecordingPlugin.calls.last())
    }

    @Test
    fun anUnknownPluginIsSkippedAndRecommendationsArePublished() {
        initialize()
        client.getEventManager().subscribe(EventName.RECOMMENDATIONS_DIALOGUE, handler)
        assertEquals(Result.success(), pageView("shop"))
        // Recommendations come back from a separate REST call, hence the wait before reading
        // received.
        eventually { received.isNotEmpty() }
        val event = received.single() as RecommendationsDialogueEvent
        // The recommendations JSON maps each rule id to its items. The stub sorts by each boost,
        // highest first, which is why shoe-2 ranks above shoe-1 here.
        val shoes = JSONObject(event.recommendations).getJSONArray("popular-shoes")
        assertEquals(listOf("shoe-2", "shoe-1"), (0 until shoes.length()).map { shoes.getJSONObject(it).getString("id") })
        assertEquals("store1", event.storeId)

        // With failWith set, the stub answers every call with 500 and no body, and the page view
        // reports InteractionRetrievalError.
        server.failWith = 500
        assertTrue(pageView("shop").error is Error.InteractionRetrievalError)
    }

    @Test
    fun geofencingUsesTheDeviceLocationElseTheProfiles() {
        initialize()
        client.getEventManager().subscribe("geofenceEnter", handler)
        // Before any location permission is granted, the profile value mr_geo_latlong, a
        // "latitude,longitude" pair, is the point the geofence request uses. The stub answers with
        // the events of the fences around that point.
        client.profile.setValue("mr_geo_latlong", "51.92,4.48")
        pageView("map")
        eventually { received.isNotEmpty() }
        assertEquals("rotterdam-centre", received.last().screenName)

        // Granting fine location and simulating a GPS fix at 52.37, 4.89 makes the device location
        // take precedence, even though the profile value still names the first point.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.37
            longitude = 4.89
            time = System.currentTimeMillis()
        })
        pageView("map")
        // Waits for a second geofence event rather than any event, because received already holds
        // the first one.
        eventually { received.size == 2 }
        assertEquals("amsterdam-centre", received.last().screenName)
    }

    @Test
    fun timelineAndRecommendationEventsReachTheServer() {
        initialize()
        // Date(0) is the epoch, and eventDate is sent as UTC ISO 8601 with milliseconds,
        // 1970-01-01T00:00:00.000Z; 86,400,000 ms is exactly one day later.
        assertEquals(Result.success(), await { createTimelineEventAsync("ORDER", Date(0), mapOf("total" to "9.95")) })
        // The by-id variant puts the id in an eventId property next to eventDate; the empty
        // property map adds nothing else.
        assertEquals(Result.success(), await { createTimelineEventByIdAsync("order-7", "ORDER", Date(86_400_000), emptyMap()) })
        assertEquals(Result.success(), await { updateProfileAsync() })
        val timeline = server.eventsOf("createTimelineEvent").map { it["properties"] }
        assertEquals(
            listOf(mapOf("total" to "9.95", "eventDate" to "1970-01-01T00:00:00.000Z"), mapOf("eventId" to "order-7", "eventDate" to "1970-01-02T00:00:00.000Z")),
            timeline
        )

        assertEquals(Result.success(), await { createRecommendationEventAsync("store1", "buy", listOf("shoe-1", "hat-1")) })
        val stats = server.eventsOf("recommendationStats").single()
        // The stub records the stats call's query parameters, so this checks that the item ids
        // travel as one comma-separated parameter.
        assertEquals(listOf("store1", "buy", "shoe-1,hat-1"), listOf(stats["storeId"], stats["action"], stats["itemIds"]))
    }

    @Test
    fun getViewFindsAViewOfTheCurrentActivityById() {
        initialize()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // getView takes "#" followed by a resource id name and looks it up in the activity
        // Robolectric just created; an unknown name throws IllegalArgumentException.
        assertSame(activity.findViewById(R.id.searchEditText), client.getView("#searchEditText"))
        assertThrows(IllegalArgumentException::class.java) { client.getView("#noSuchView") }
    }

    @Test
    fun eventManagerHandsEventsToTheirHandlers() {
        initialize()
        val manager = client.getEventManager()
        // Published before any handler exists: the event is held until handleAllEvents passes it
        // to the handler subscribed afterwards.
        manager.publishClickEvent("#buy")
        manager.subscribe("clickEvent", handler, identifier = "h1")
        // Subscribes by the fully qualified event class name instead of the event name, and with
        // onlyOnce set.
        manager.subscribe("com.elrifen.plugin.events.FormSubmitEvent", handler, onlyOnce = true, identifier = "h2")
        manager.handleAllEvents()
        assertEquals("an event published before subscribing is handed on by handleAllEvents", 1, received.size)

        // Two form-submit events and three other kinds are published next. Only the first form
        // submit reaches the onlyOnce handler, and no handler exists for the other kinds, so
        // received grows by one.
        assertEquals(Result.success(), await { getEventManager().publishFormSubmitEventAsync("#form") })
        manager.publishFormSubmitEvent("#form")
        manager.publishAdvancedEvent("custom", listOf("a"))
        manager.publishUpdateContentEvent("<p/>", "#text")
        manager.publishUpdateValuesEvent("#field", listOf("1"))
        assertEquals("onlyOnce runs once", listOf("clickEvent", "formSubmitEvent"), received.map { it.name })

        // Removes the handler by its identifier h1, then clearEvents drops the held events. The
        // later handleAllEvents therefore finds nothing, and only the new click counts, giving
        // three entries.
        manager.unsubscribe("h1")
        manager.clearEvents()
        manager.subscribe("clickEvent", handler)
        manager.handleAllEvents()
        manager.publishClickEvent("#buy")
        assertEquals(3, received.size)
        // Publishing null is reported as an InvalidParameters result rather than thrown.
        assertTrue(await { getEventManager().publishAsync(null) }.error is Error.InvalidParameters)
    }
}
