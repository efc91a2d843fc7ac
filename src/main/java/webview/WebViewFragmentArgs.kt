package webview

import android.os.Bundle

/**
 * The arguments of WebViewFragment, as navigation's Safe Args would make them.
 */
data class WebViewFragmentArgs(val webviewUrl: String) {
    fun toBundle() = Bundle().apply { putString("webviewUrl", webviewUrl) }
}
