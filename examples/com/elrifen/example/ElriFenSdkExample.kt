package com.elrifen.example

import com.elrifen.ElriFenClient
import com.elrifen.impl.configuration.ElriFenConfiguration
import com.elrifen.stub.ElriFenStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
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
        }
    }
}
