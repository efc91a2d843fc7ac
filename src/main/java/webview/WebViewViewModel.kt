package webview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel

class WebViewViewModel : ViewModel() {
    /**
     * A link that is not http(s) goes to the device's activity that opens it, as a view intent,
     * and the answer is true, so the WebView does not load it. Where no activity opens it, the
     * answer is false and the WebView handles the link itself.
     */
    fun handleDeepLink(url: String, activity: Activity): Boolean {
        val uri = Uri.parse(url)
        if (uri.scheme == "http" || uri.scheme == "https") return false
        return try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
