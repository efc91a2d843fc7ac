/*
 * Hosts the app's screens in android.R.id.content, starting with SearchInterestFragment. Every
 * WebViewFragment that its fragment factory builds gets the activity's one AffiliateInfo and
 * NotificationsBus.
 */
package com.bravevan.myapplication

import affiliate.AffiliateInfo
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentFactory
import com.bravevan.myapplication.ui.interest.list.search.SearchInterestFragment
import com.bravevan.myapplication.ui.webview.WebViewFragment
import notifications.NotificationsBus

/**
 * The host of the app's screens: it shows SearchInterestFragment, and supplies the screens'
 * @Inject fields through its FragmentFactory, where Hilt would.
 */
class MainActivity : FragmentActivity() {
    /**
     * One instance each, shared by every WebViewFragment this activity creates.
     */
    val affiliateInfo = AffiliateInfo()
    val notificationsBus = NotificationsBus()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The factory must be set before super.onCreate, because that call recreates saved
        // fragments through it. Restored web screens would otherwise lack their fields.
        supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
                val fragment = super.instantiate(classLoader, className)
                if (fragment is WebViewFragment) {
                    fragment.affiliateInfo = affiliateInfo
                    fragment.notificationsBus = notificationsBus
                }
                return fragment
            }
        }
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager has already restored its screens. Adding the search
        // screen again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SearchInterestFragment::class.java, null)
                .addToBackStack(null)
                .commit()
        }
    }
}
