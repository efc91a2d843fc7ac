package affiliate

import android.net.Uri
import javax.inject.Inject

class AffiliateInfo @Inject constructor() {
    /**
     * A subscribe link is an affiliate's when it carries the affiliate query parameter.
     */
    fun isSubscribeAffiliateLink(url: String) = !Uri.parse(url).getQueryParameter("affiliate").isNullOrEmpty()
}
