/*
 * Shows a URL passed in the fragment arguments inside a WebView, with a progress bar, back and
 * forward menu items, and interception of link loads. onCreate normalises the URL once.
 * onCreateView inflates the binding, onViewCreated configures the WebView and loads the URL, and
 * onDestroyView clears the binding, so later callbacks reach views through null-safe calls. Each
 * link load goes through the inner client, which either publishes a subscribe action on the
 * notifications bus or defers to the view model's deep-link handling.
 */
package com.bravevan.myapplication.ui.webview

import com.bravevan.myapplication.R
import com.bravevan.myapplication.databinding.FragmentWebviewBinding

import affiliate.AffiliateInfo

import navigation.NavigationUtils

import notifications.Action
import notifications.NotificationsBus

import webview.WebViewFragmentArgs
import webview.WebViewViewModel

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

@AndroidEntryPoint
class WebViewFragment : Fragment() {
    @Inject
    lateinit var affiliateInfo: AffiliateInfo

    @Inject
    lateinit var notificationsBus: NotificationsBus
    private var binding: FragmentWebviewBinding? = null
    /**
     * Normalised start URL; it stays null when the argument is missing, and then nothing is
     * loaded.
     */
    private var webViewUrl: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireArguments().let { args ->
            args.classLoader = WebViewFragmentArgs::class.java.classLoader
            if (args.containsKey("webviewUrl")) {
                webViewUrl = args.getString("webviewUrl")?.let {
                    if (it.endsWith('/')) {
                        it.dropLast(1)
                    } else {
                        it
                    }
                }?.let { it + (if ('?' in it) "&" else "?") + "inapp=true" }
            }
        }
    }

    private val viewModel by viewModels<WebViewViewModel>()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        setHasOptionsMenu(true)

        // The binding was assigned in onCreateView, which runs before onViewCreated.
        binding?.webView?.settings!!.apply {
            javaScriptEnabled = true
            setGeolocationEnabled(true)
            setSupportZoom(true)
            domStorageEnabled = true
            loadsImagesAutomatically = true
            blockNetworkImage = false
        }
        binding?.webView?.setVerticalScrollBarEnabled(false)
        binding?.webView?.setHorizontalFadingEdgeEnabled(false)
        binding?.webView?.webViewClient = LinkInterceptClient()
        binding?.webView?.webChromeClient = WebChromeClient()
        webViewUrl?.let { binding?.webView?.loadUrl(it) }
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
    ) {
        inflater.inflate(R.menu.webview_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.webBackButton -> {
                // Walks back through the WebView's own history first, and leaves this screen only
                // when no earlier page remains.
                if (binding?.webView?.canGoBack() == true) {
                    binding?.webView?.goBack()
                } else {
                    NavigationUtils.findNavController(this).navigateUp()
                }
                return true
            }

            R.id.webforwardButton -> {
                binding?.webView?.goForward()
                return true
            }
        }
        // Unknown items return false so other handlers can process them.
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = FragmentWebviewBinding.inflate(layoutInflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private inner class LinkInterceptClient : WebViewClient() {
        override fun onPageStarted(
            view: WebView,
            url: String,
            favicon: Bitmap?,
        ) {
            super.onPageStarted(view, url, favicon)
            // The page load can outlive the view, so the progress bar is reached through the
            // nullable binding.
            binding?.progressBar?.visibility =
                View.VISIBLE
        }

        override fun onPageFinished(
            view: WebView,
            url: String,
        ) {
            super.onPageFinished(view, url)
            binding?.progressBar?.visibility =
                View.GONE
        }

        override fun onPageCommitVisible(
            view: WebView,
            url: String,
        ) {
            // Hides the bar as soon as the new page is visible, without waiting for
            // onPageFinished; both callbacks hide it.
            super.onPageCommitVisible(view, url)
            binding?.progressBar?.visibility =
                View.GONE
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            url: String,
        ): Boolean {
            // All three checks must pass; returning true stops the WebView from loading the link
            // itself.
            return if (url.contains("subscribe") &&
                affiliateInfo.isSubscribeAffiliateLink(
                    url,
                ) &&
                url.contains("newsportal.example")
            ) {
                notificationsBus.publish(Action.Subscribe())
                true
            } else {
                // Any other link gets the view model's boolean, which tells the WebView whether to
                // skip loading it.
                this@WebViewFragment.viewModel.handleDeepLink(url, this@WebViewFragment.requireActivity())
            }
        }
    }
}
