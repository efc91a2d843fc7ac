package com.elrifen

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest : ElriFenTestBase() {
    @Test
    fun initializeLoadsTheProfileAndRefusesASecondStart() {
        assertEquals(Result.success(), initialize())
        val id = client.profile.id
        assertNotNull(id)
        assertTrue(server.profiles.containsKey(id))
        assertEquals(Error.AlreadyEnabled, initialize().error)

        restart()
        assertEquals(Error.InvalidParameters("Host name is empty"), await { initializeAsync(configuration("")) }.error)
        restart()
        assertEquals(Result.success(), initialize())
        assertEquals("the profile id is restored after a restart", id, client.profile.id)
    }
}
