/*
 * Gives each Robolectric test a newly started stub server and a client built as after a new
 * process start. It also supplies helpers to initialize, run suspend calls, poll for results and
 * switch connectivity. Before each test, startServer creates the server and calls restart, which
 * clears the static singleton fields by reflection so that the next getInstance() builds a new
 * client. After each test the server is closed. The helpers fetch the client through getInstance()
 * on every use, so after a restart they see the new instance.
 */
package com.elrifen

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.configuration.ElriFenConfiguration
import com.elrifen.plugin.events.ElriFenEventManager
import com.elrifen.stub.ElriFenStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Starts the stub server and hands each test a client made by getInstance() as after a fresh
 * process start.
 */
abstract class ElriFenTestBase {
    /**
     * Replaced before each test, so no recorded profile, event or failWith setting carries over
     * from one test to the next.
     */
    lateinit var server: ElriFenStubServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = ElriFenStubServer()
        restart()
    }

    @After
    fun stopServer() = server.close()

    /** Forgets the client and event manager singletons, as a process restart would. */
    fun restart() {
        // Both each class and its companion are searched, and only fields with these two names are
        // cleared; all other state is left alone, which is what lets tests check values kept
        // across a restart.
        for (owner in listOf(ElriFenClient::class.java, ElriFenClient.Companion::class.java, ElriFenEventManager::class.java, ElriFenEventManager.Companion::class.java)) {
            owner.declaredFields.filter { it.name == "instance" || it.name == "elriFenEventManager" }.forEach {
                it.isAccessible = true
                it.set(null, null)
            }
        }
    }

    /**
     * A getter rather than a stored value: each read calls getInstance() again, so after restart()
     * the next use gets the new client.
     */
    val client get() = ElriFenClient.getInstance() as ElriFenClientImpl

    /**
     * The app id is fixed to app1, and the host name defaults to the current test's stub server;
     * passing an empty one lets a test check that it is rejected.
     */
    fun configuration(hostName: String = server.hostName, debugMode: Boolean = false) =
        ElriFenConfiguration.Builder().setHostName(hostName).setOverrideAppId("app1").setDebugMode(debugMode).build(app)

    fun initialize(): Result = runBlocking { client.initializeAsync(configuration()) }

    fun <T> await(block: suspend ElriFenClientImpl.() -> T): T = runBlocking { client.block() }

    /** Waits up to ten seconds for the condition, which the scheduled flush (after 5 s) meets. */
    fun eventually(condition: () -> Boolean) {
        // Polls every 100 ms, and once ten seconds pass without the condition holding, check fails
        // with an IllegalStateException.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(100)
        }
    }

    /**
     * Null when the stub holds no profile under the client's current id, as after deleteProfile.
     */
    fun serverProfile() = server.profiles[client.profile.id]

    fun setOnline(online: Boolean) {
        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)
        // A null active network reads as offline; going online installs a connected Wi-Fi network.
        shadowOf(connectivityManager).setActiveNetworkInfo(
            if (online) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null
        )
        // The broadcast reaches any receiver registered for connectivity changes, and idling the
        // main looper runs that receiver before setOnline returns, so the test sees the new state
        // at once.
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
