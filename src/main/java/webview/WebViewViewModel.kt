package webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel

class WebViewViewModel : ViewModel() {
    /**
     * The app handles every link that is not http(s) itself: it hands it to the activity as a
     * view intent and answers true, so the WebView does not load it.
     */
    fun handleDeepLink(url: String, activity: Activity): Boolean {
        val uri = Uri.parse(url)
        if (uri.scheme == "http" || uri.scheme == "https") return false
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage(activity.packageName))
        return true
    }
}
