/*
 * Drives MainActivity under Robolectric against a local stub of the interest API. The tests cover
 * the search list, adding and removing interests, going back, a failing API and the WebView
 * screen. Each test points the app's API setting at a fresh stub before the activity starts. The
 * stub records every call and each interest's added state, so tests can check both. Background
 * network work is awaited by polling a condition while idling the main looper.
 */
package com.bravevan.myapplication

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.bravevan.myapplication.ui.interest.list.search.SearchInterestFragment
import com.bravevan.myapplication.ui.webview.WebViewFragment
import com.bravevan.stub.InterestApiStubServer
import interest.InterestViewModel
import kotlinx.coroutines.job
import notifications.Action
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import webview.WebViewFragmentArgs

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * JUnit makes one instance per test, so each test gets its own stub, which stop closes.
     */
    private val api = InterestApiStubServer()
    private lateinit var activity: MainActivity

    /**
     * Each test has a new application, while AndroidViewModelFactory keeps the first test's: drop it.
     */
    @Before
    fun start() {
        // Setting the private static sInstance to null makes the next ViewModel request build a
        // factory for this test's application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // The setting must be written before the activity is built, because InterestViewModel
        // reads its base URL once when constructed. commit writes it synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences(InterestViewModel.SETTINGS, Context.MODE_PRIVATE).edit()
            .putString(InterestViewModel.API_URL_SETTING, api.baseUrl).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() = api.close()

    /** Runs the main looper until the condition holds, as the app's background work ends. */
    private fun waitFor(condition: () -> Boolean) {
        // Gives up after ten seconds, so a condition that never holds fails the test instead of
        // hanging it.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            // Idling runs posted main-thread work, such as LiveData updates after the IO call. The
            // short sleep gives the stub and the IO threads time to answer.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private val recyclerView get() = activity.findViewById<RecyclerView>(R.id.recyclerView)!!

    /**
     * Reads only the laid-out child views, so it counts rows on screen rather than the adapter's
     * items.
     */
    private fun rows() = (0 until recyclerView.childCount).map { (recyclerView.getChildAt(it) as TextView).text.toString() }

    private fun currentFragment() = activity.supportFragmentManager.findFragmentById(android.R.id.content)

    @Test
    fun searchFiltersTheSyncedListAndPickingOneAddsItAndGoesBack() {
        // The stub's list arrives asynchronously, so the rows are awaited before they are read.
        waitFor { rows().size == 4 }
        // Sailing is the stub's only added interest, so only it shows the check mark.
        assertEquals(listOf("Cycling", "Sailing ✓", "Cooking", "Climbing"), rows())

        // Setting the search text runs the adapter's filter. "C" keeps Cycling, Cooking and
        // Climbing, and drops Sailing, which has no c.
        activity.findViewById<TextView>(R.id.searchEditText)!!.text = "C"
        waitFor { rows().size == 3 }
        assertEquals(listOf("Cycling", "Cooking", "Climbing"), rows())
        // "limb" leaves only Climbing.
        activity.findViewById<TextView>(R.id.searchEditText)!!.text = "limb"
        waitFor { rows().size == 1 }

        // Climbing is not added, so clicking it sends PUT and then leaves the screen.
        recyclerView.getChildAt(0).performClick()
        waitFor { currentFragment() == null }
        assertTrue(api.isAdded("Climbing"))
        // No GET follows the PUT, so picking an interest does not fetch the list again.
        assertEquals(listOf("GET /interests", "PUT /interests/4"), api.calls)
    }

    private fun openSearch() {
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, SearchInterestFragment::class.java, null)
            .addToBackStack(null).commit()
        waitFor { currentFragment() is SearchInterestFragment }
    }

    @Test
    fun pickingAnAddedInterestRemovesItAndTheBackButtonGoesBack() {
        waitFor { rows().size == 4 }
        // Row 1 is Sailing, which is added, so the click sends DELETE.
        recyclerView.getChildAt(1).performClick()
        waitFor { currentFragment() == null }
        assertFalse(api.isAdded("Sailing"))

        openSearch()
        // The back button leaves the search screen that openSearch just pushed.
        activity.findViewById<View>(R.id.backButton)!!.performClick()
        waitFor { currentFragment() == null }

        // Exceptions thrown on other threads would not fail the test by themselves, so they are
        // collected through the default handler and asserted empty.
        val uncaught = mutableListOf<Throwable>()
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            openSearch()
            waitFor { rows().size == 4 }
            recyclerView.getChildAt(0).performClick()
            // Leaving right after the click lets the API call finish after the screen is gone. The
            // change must still reach the stub without an uncaught exception.
            activity.onBackPressed()
            // Waiting until the scope of the activity's InterestViewModel has no child jobs means
            // every call it launched has ended.
            waitFor { ViewModelProvider(activity)[InterestViewModel::class.java].viewModelScope.coroutineContext.job.children.none() }
            assertTrue(api.isAdded("Cycling"))
            assertEquals("leaving before the API answers", emptyList<Throwable>(), uncaught)
        } finally {
            // Restores the handler even when an assertion fails, so later tests see the usual
            // behaviour.
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
        }
    }

    @Test
    fun aFailingApiLeavesTheListEmpty() {
        // Every stub answer becomes HTTP 500, and a new activity is built so that its calls fail.
        api.failWith = 500
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Two calls are expected: the list request of the activity from start and that of the new
        // activity.
        waitFor { api.calls.size == 2 }
        // One more idle lets the failed call's handling finish on the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        // Typing before any list has arrived must not crash, and it shows no rows.
        activity.findViewById<TextView>(R.id.searchEditText)!!.text = "typed before any list"
        assertEquals(0, recyclerView.childCount)
        // After the failure, the screen stays on search instead of navigating away.
        assertTrue(currentFragment() is SearchInterestFragment)
    }

    private fun openWebView(): WebView {
        // The argument URL ends in a slash. The assertion below expects the loaded URL without
        // that slash and with inapp=true added.
        activity.supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, WebViewFragment::class.java, WebViewFragmentArgs("https://newsportal.example/news/").toBundle())
            .addToBackStack(null).commit()
        waitFor { currentFragment() is WebViewFragment }
        return activity.findViewById(R.id.webView)!!
    }

    @Test
    fun webViewLoadsTheUrlNavigatesAndInterceptsLinks() {
        val published = mutableListOf<Action>()
        activity.notificationsBus.subscribe { published.add(it) }
        val webView = openWebView()
        val web = shadowOf(webView)
        assertEquals("https://newsportal.example/news?inapp=true", web.lastLoadedUrl)

        val client = web.webViewClient
        // The client's page callbacks are called directly, and they must show the progress bar on
        // start and hide it on finish.
        client.onPageStarted(webView, web.lastLoadedUrl, null)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar)!!.visibility)
        client.onPageFinished(webView, web.lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar)!!.visibility)

        // A subscribe link with an affiliate is intercepted and published once as Action.Subscribe
        // on the activity's bus.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://newsportal.example/subscribe?affiliate=partner1"))
        assertTrue(published.single() is Action.Subscribe)
        assertFalse("a subscribe link of no affiliate loads", client.shouldOverrideUrlLoading(webView, "https://newsportal.example/subscribe"))

        // Two history entries let both the back and forward menu items act on the WebView.
        web.pushEntryToHistory("https://newsportal.example/a")
        web.pushEntryToHistory("https://newsportal.example/b")
        shadowOf(activity).clickMenuItem(R.id.webBackButton)
        shadowOf(activity).clickMenuItem(R.id.webforwardButton)
        assertEquals(listOf(1, 1), listOf(web.goBackInvocations, web.goForwardInvocations))
        web.pushEntryToHistory("https://newsportal.example/c")
        // With the history cleared, the back menu item can no longer go back in the WebView, so it
        // leaves the web screen instead.
        webView.clearHistory()
        shadowOf(activity).clickMenuItem(R.id.webBackButton)
        waitFor { currentFragment() !is WebViewFragment }
    }

    @Test
    fun aWebViewLinkGoesToTheActivityThatOpensItElseTheWebViewHandlesIt() {
        // checkActivities makes startActivity throw when no activity matches the intent, which is
        // the case handleDeepLink catches.
        shadowOf(activity.application).checkActivities(true)
        // Registers one activity that views mailto links, so mailto is the only scheme with an
        // activity to open it.
        val mail = ComponentName("com.example.mail", "com.example.mail.ComposeActivity")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(mail)
            addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        }
        val webView = openWebView()
        val client = shadowOf(webView).webViewClient

        // mailto is not http(s) and an activity opens it, so the WebView is told not to load it
        // and the view intent carries the link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:news@newsportal.example"))
        assertEquals(Uri.parse("mailto:news@newsportal.example"), shadowOf(activity).nextStartedActivity.data)
        // No registered activity opens the bravevan scheme, so the WebView handles the link and no
        // activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "bravevan://interest/4"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
