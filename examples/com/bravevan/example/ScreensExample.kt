/*
 * Drives MainActivity under Robolectric against a stub interest API and prints what each screen
 * does. It saves the stub's URL in the app settings and then builds the activity, waits for the
 * interest rows, and types "co" until one row is left. Clicking that row is expected to pop the
 * search screen off the back stack. The test then opens WebViewFragment with a URL, clicks the
 * back and forward menu items, and offers the web view client an affiliate subscribe link with a
 * bus subscriber attached. Each step waits for its effect through waitFor, so the steps must keep
 * this order.
 */
package com.bravevan.example

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravevan.myapplication.MainActivity
import com.bravevan.myapplication.R
import com.bravevan.myapplication.ui.webview.WebViewFragment
import com.bravevan.stub.InterestApiStubServer
import interest.InterestViewModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import webview.WebViewFragmentArgs

/**
 * Example of the two screens in their host activity, against the stub interest API. Run it with
 * mvn test -Dtest=ScreensExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class ScreensExample {
    /**
     * Returns only once the condition holds. Each pass runs the main looper's queued tasks and
     * then sleeps 20 ms, giving other threads, such as the stub server's, time to move.
     */
    private fun waitFor(condition: () -> Boolean) {
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * commit() writes the setting synchronously, so it is stored before the activity is built.
     */
    @Test
    fun run() = InterestApiStubServer().use { api ->
        RuntimeEnvironment.getApplication().getSharedPreferences(InterestViewModel.SETTINGS, Context.MODE_PRIVATE).edit()
            .putString(InterestViewModel.API_URL_SETTING, api.baseUrl).commit()
        // setup() takes the activity through create, start and resume, and onCreate puts
        // SearchInterestFragment in place.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragments = activity.supportFragmentManager
        val recyclerView = activity.findViewById<RecyclerView>(R.id.recyclerView)!!
        // Reads only the rows that are attached as child views, and casts each one to TextView.
        fun rows() = (0 until recyclerView.childCount).map { (recyclerView.getChildAt(it) as TextView).text }

        waitFor { recyclerView.childCount > 0 }
        println("interests: ${rows()}")
        activity.findViewById<TextView>(R.id.searchEditText)!!.text = "co"
        waitFor { recyclerView.childCount == 1 }
        println("typed 'co': ${rows()}")
        // single() throws unless exactly one row is shown.
        val picked = rows().single()
        recyclerView.getChildAt(0).performClick()
        // MainActivity added the search screen to the back stack, so once it is popped
        // android.R.id.content holds no fragment.
        waitFor { fragments.findFragmentById(android.R.id.content) == null }
        println("picked $picked: the API now holds ${api.interests}; the search screen went back")

        val url = "https://newsportal.example/news/"
        // The fragment is created by class through MainActivity's FragmentFactory, which fills in
        // its affiliateInfo and notificationsBus.
        fragments.beginTransaction()
            .replace(android.R.id.content, WebViewFragment::class.java, WebViewFragmentArgs(url).toBundle())
            .addToBackStack(null).commit()
        waitFor { fragments.findFragmentById(android.R.id.content) is WebViewFragment }
        val webView = activity.findViewById<WebView>(R.id.webView)!!
        val web = shadowOf(webView)
        println("web view opened on $url loaded ${web.lastLoadedUrl}")
        // Gives the shadow's history two entries before the back and forward clicks.
        web.pushEntryToHistory("https://newsportal.example/news/1")
        web.pushEntryToHistory("https://newsportal.example/news/2")
        shadowOf(activity).clickMenuItem(R.id.webBackButton)
        shadowOf(activity).clickMenuItem(R.id.webforwardButton)
        println("menu back and forward: ${web.goBackInvocations} back, ${web.goForwardInvocations} forward")

        activity.notificationsBus.subscribe { println("published ${it.javaClass.simpleName}") }
        val link = "https://newsportal.example/subscribe?affiliate=partner1"
        // Calls the client directly with a link that has a non-empty affiliate parameter. By the
        // WebViewClient contract, true means the app handles the link instead of the web view.
        val intercepted = web.webViewClient.shouldOverrideUrlLoading(webView, link)
        println("subscribe affiliate link $link intercepted: $intercepted; last loaded still ${web.lastLoadedUrl}")
    }
}
