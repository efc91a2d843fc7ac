package com.elrifen.example

import android.app.Activity
import com.elrifen.ElriFenClient
import com.elrifen.impl.configuration.ElriFenConfiguration
import com.elrifen.plugin.events.ElriFenEventManager
import com.elrifen.plugin.events.Event
import com.elrifen.plugin.events.EventHandler
import com.elrifen.plugin.events.PropertiesDialogueEvent
import com.elrifen.stub.ElriFenStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Example of the SDK as an app uses it, against the stub ElriFen server. Run it with
 * mvn test -Dtest=ElriFenSdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class ElriFenSdkExample {
    @Test
    fun run() = ElriFenStubServer().use { server ->
        runBlocking {
            val configuration = ElriFenConfiguration.Builder()
                .setHostName(server.hostName)
                .setOverrideAppId("example-app")
                .build(RuntimeEnvironment.getApplication())
            val client = ElriFenClient.getInstance()
            println("initialize: ${client.initializeAsync(configuration)}")

            val profile = client.profile
            profile.setValue("language", "nl")
            profile.addValues("interests", listOf("cycling", "sailing"))
            profile.incrementValue("visits", 3)
            println("update profile: ${client.updateProfileAsync()}")

            println("the server holds profile ${profile.id}:")
            server.profiles[profile.id]!!.forEach { (name, values) -> println("  $name = $values") }
            // Segments come with the profile, so reload it to see those the new values put it in.
            println("reload profile: ${client.createProfileAsync()}")
            println("segments: ${client.segments.map { it.id }}, in 'dutch': ${client.hasSegment("dutch")}")

            // A page view of "home": the server answers with a PropertiesBasedDialogue, which
            // publishes its config with the profile's values filled in.
            profile.setValue("firstname", "Ann")
            client.getEventManager().subscribe(ElriFenEventManager.EventName.PROPERTIES_DIALOGUE, object : EventHandler {
                override fun onEvent(event: Event) = println("plug-in published: ${(event as PropertiesDialogueEvent).data}")
            })
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            println("page view: ${client.createPageViewEventAsync("home", activity)}")
            client.destroyPlugins()
        }
    }
}
