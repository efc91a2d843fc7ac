/*
 * Checks the client's profile handling against the stub server. It covers initialization and the
 * profile id it keeps, debug logging, disabling, cached property changes and their later flush,
 * and deletion. It also covers simulator data, the time parameter, offline behaviour and error
 * results. Several tests call restart() and then initialize() to show what outlives a new client,
 * and the tests that wait for scheduled sending use eventually. The stub's profiles map and
 * recorded requests are what each test reads back.
 */
package com.elrifen

import android.util.Log
import android.webkit.CookieManager
import java.util.Date
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest : ElriFenTestBase() {
    @Test
    fun initializeLoadsTheProfileAndRefusesASecondStart() {
        // The empty profile "web" must exist first, because the stub keeps a cookie's id only when
        // it already holds that profile and otherwise creates a new UUID.
        server.profiles["web"] = mutableMapOf()
        for (cookie in listOf("lang=nl", "BCSessionID=web")) {
            // The cookies are set in the WebView CookieManager for the RPC URL, and the client is
            // expected to take BCSessionID over as its profile id.
            CookieManager.getInstance().setCookie("${server.hostName}/DG/DEFAULT/rest/rpc/json", cookie)
        }
        assertEquals(Result.success(), initialize())
        val id = client.profile.id
        assertEquals("the profile id of the web view's cookies is taken over", "web", id)
        assertTrue(server.profiles.containsKey(id))
        // A second initialize on the same client returns AlreadyEnabled.
        assertEquals(Error.AlreadyEnabled, initialize().error)

        restart()
        assertEquals(Error.InvalidParameters("Host name is empty"), await { initializeAsync(configuration("")) }.error)
        restart()
        assertEquals(Result.success(), initialize())
        // The id comes back after restart(), so the client keeps it outside the singletons that
        // restart() clears.
        assertEquals("the profile id is restored after a restart", id, client.profile.id)
    }

    @Test
    fun debugModeAddsTheSdksInfoMessagesToItsWarningsAndErrors() {
        // Only tags starting with BC_ count, so logs from Robolectric or the app are ignored.
        fun sdkLogs(type: Int) = ShadowLog.getLogs().filter { it.tag.startsWith("BC_") && it.type == type }
        initialize()
        ShadowLog.clear()
        await { createProfileAsync() }
        // Disabling and then reading a value is expected to produce the warnings checked below,
        // while no BC_ info line appears without debug mode.
        client.isEnabled = false
        client.profile.getValue("color")
        client.isEnabled = true
        assertTrue(sdkLogs(Log.INFO).isEmpty())
        assertFalse(sdkLogs(Log.WARN).isEmpty())

        restart()
        assertEquals(Result.success(), await { initializeAsync(configuration(debugMode = true)) })
        ShadowLog.clear()
        await { createProfileAsync() }
        // With debug mode on, adding time data to a request is logged at INFO.
        assertTrue(sdkLogs(Log.INFO).any { it.msg.startsWith("Add time data to request") })
    }

    @Test
    fun disablingStopsProfileCallsAndEventsAcrossARestart() {
        initialize()
        client.isEnabled = false
        // While disabled, profile writes, updates and events return NotEnabled, and the write is
        // not cached locally either, so color stays null.
        assertEquals(Error.NotEnabled, await { profile.setValueAsync("color", "red") }.error)
        assertEquals(Error.NotEnabled, await { updateProfileAsync() }.error)
        assertEquals(Error.NotEnabled, await { createViewEventAsync("i1") }.error)
        assertNull(client.profile.getValue("color"))

        restart()
        // The disabled state survives a restart: initialize itself returns NotEnabled, and turning
        // isEnabled back on lets calls succeed without another initialize.
        assertEquals(Error.NotEnabled, initialize().error)
        assertFalse(client.isEnabled)
        client.isEnabled = true
        assertEquals(Result.success(), await { createProfileAsync() })
    }

    @Test
    fun profileValuesAreCachedFlushedAndKeptAcrossARestart() {
        initialize()
        val profile = client.profile
        // setValues followed by addValue gives red, blue locally at once.
        profile.setValues("color", listOf("red"))
        profile.addValue("color", "blue")
        // Increments are summed on the server, not locally: 2 + 3 gives 5 there, and getValue
        // stays null until that value comes back.
        profile.incrementValue("visits", 2)
        profile.incrementValue("visits", 3)
        profile.setPrivacyLegislation("gdpr")
        profile.addConsentedObjective("marketing")
        profile.setRefusedObjectives(listOf("tracking"))
        assertEquals(listOf("red", "blue"), profile.getValues("color"))
        assertNull("increments wait for the server", profile.getValue("visits"))

        // The stub stores every property as a list of strings, so the sum arrives as listOf("5").
        eventually { serverProfile()?.get("visits") == listOf("5") }
        assertEquals(listOf("red", "blue"), serverProfile()!!["color"])
        assertEquals(listOf("gdpr"), serverProfile()!!["privacy_legislation"])
        assertEquals(listOf("marketing"), serverProfile()!!["consented_objectives"])

        restart()
        initialize()
        // The privacy settings and the server's sum are read from the client built after restart.
        assertEquals("gdpr", client.profile.privacyLegislation)
        assertEquals(listOf("tracking"), client.profile.refusedObjectives)
        assertEquals("5", client.profile.getValue("visits"))
    }

    @Test
    fun updateSendsPendingChangesAndDeleteClearsTheProfile() {
        initialize()
        client.profile.setValue("language", "nl")
        // updateProfileAsync sends the pending language change, and the stub stores it under this
        // profile.
        assertEquals(Result.success(), await { updateProfileAsync() })
        assertEquals(listOf("nl"), serverProfile()!!["language"])
        assertTrue(await { createProfileAsync() }.success)
        // The stub's getProfile answer matches segments against profile properties; with language
        // nl the profile is expected in dutch but not in frequent-visitor.
        assertTrue(client.hasSegment("dutch"))
        assertFalse(client.hasSegment("frequent-visitor"))

        val id = client.profile.id
        // The stub removes the profile and sets a cookie with a new UUID, while the client clears
        // its id and its cached property names.
        assertEquals(Result.success(), await { deleteProfileAsync() })
        assertFalse(server.profiles.containsKey(id))
        assertNull(client.profile.id)
        assertTrue(client.profile.profilePropertyNames.isEmpty())
    }

    @Test
    fun simulatorDataGoesWithEveryRequestAndReloadSendsAPageView() {
        initialize()
        // Setting the screen name and simulator data is expected to lead to a PAGEVIEW
        // getInteractions call for home.
        client.screenName = "home"
        client.setSimulatorData("tester", "session-1")
        eventually { server.eventsOf("getInteractions").any { it["eventType"] == "PAGEVIEW" && it["screenName"] == "home" } }
        await { updateProfileAsync() }
        // The last request, an ordinary profile update, carries username and mobileSessionId as
        // query parameters.
        val last = server.requests.last().query
        assertEquals("tester", last["username"])
        assertEquals("session-1", last["mobileSessionId"])

        val defaultZone = TimeZone.getDefault()
        try {
            // Amsterdam and Sydney have daylight time in opposite seasons, so the test picks
            // whichever is in it now; first() throws if neither is.
            TimeZone.setDefault(listOf("Europe/Amsterdam", "Australia/Sydney").map(TimeZone::getTimeZone).first { it.inDaylightTime(Date()) })
            await { updateProfileAsync() }
            // For example, Amsterdam in summer is UTC+2, so offsetMinutes is 120 and the time
            // parameter must end in +02:00; Sydney in its summer gives 660, which is +11:00.
            val offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000
            assertEquals("the time's offset counts daylight saving", "+%02d:%02d".format(offsetMinutes / 60, offsetMinutes % 60),
                server.requests.last().query["time"]!!.takeLast(6))
        } finally {
            // Restores the JVM default zone so later tests run in the zone they started with.
            TimeZone.setDefault(defaultZone)
        }
    }

    @Test
    fun offlineNothingIsSentAndBackOnlineTheCommitLogIsFlushed() {
        initialize()
        // Offline, calls return NoNetworkConnectionError and the stub sees no new request, but the
        // color change is kept for later.
        setOnline(false)
        val sent = server.requests.size
        client.profile.setValue("color", "green")
        assertEquals(Error.NoNetworkConnectionError, await { updateProfileAsync() }.error)
        assertEquals(Error.NoNetworkConnectionError, await { createClickEventAsync("i1") }.error)
        assertEquals(sent, server.requests.size)

        setOnline(true)
        // Going online sends both the queued property and the click event, and single() checks
        // that the click arrives exactly once.
        eventually { serverProfile()?.get("color") == listOf("green") }
        assertEquals("i1", server.eventsOf("createEvent").single()["interactionId"])
    }

    @Test
    fun invalidParametersAndServerErrorsAreReported() {
        initialize()
        // A blank property name and an empty value list are both rejected with InvalidParameters.
        assertTrue(await { profile.setValueAsync(" ", "x") }.error is Error.InvalidParameters)
        assertTrue(await { profile.addValuesAsync("color", emptyList()) }.error is Error.InvalidParameters)

        server.failWith = 500
        // A 500 maps to InternalError and leaves the client enabled, while a 410 maps to
        // UnsupportedAndroidAPI and disables it.
        assertTrue(await { updateProfileAsync() }.error is Error.InternalError)
        assertTrue(client.isEnabled)

        server.failWith = 410
        assertTrue(await { updateProfileAsync() }.error is Error.UnsupportedAndroidAPI)
        assertFalse("a dropped API disables the client", client.isEnabled)
    }
}
