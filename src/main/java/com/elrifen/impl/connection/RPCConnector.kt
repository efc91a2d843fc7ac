/*
 * Sends a batch of RPC commands as one POST to the domain group's JSON RPC endpoint and returns
 * the parsed responses, which can be looked up by id. execute builds the body with
 * RPCRequestBuilder and adds the device's local time to the query parameters. It also adds
 * simulator fields once setSimulatorData has stored a username and session id. getData then adds
 * the referrer data and the stored cookies, sends the request and strips a JSONP wrapper. The
 * simulator pair is the only state kept between calls.
 */
package com.elrifen.impl.connection

import com.elrifen.impl.ElriFenException
import com.elrifen.impl.ElriFenResponseParser
import com.elrifen.impl.configuration.Logger
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

internal class RPCConnector {

    private val LOG = Logger.getInstance("BC_RPC_CONNECTOR")

    private var userName: String? = null
    private var mobileSessionId: String? = null

    private fun addSimulatorData(parameters: MutableMap<String, String>) {
        // Local copies let the mutable fields smart-cast to String. Empty strings are skipped
        // here, although isConnectedToSimulator would count them as connected.
        val userName = userName
        val mobileSessionId = mobileSessionId

        if (userName != null && userName.isNotEmpty() && mobileSessionId != null && mobileSessionId.isNotEmpty()) {
            LOG.info("Add simulator data to request. Username:${this.userName}. Mobile sessionId:${this.mobileSessionId}")
            parameters["username"] = userName
            parameters["mobileSessionId"] = mobileSessionId
        }
    }

    private fun addTime(parameters: MutableMap<String, String>) {
        val calendar = Calendar.getInstance()

        // The offset at this moment, daylight saving included. E.g. 330 minutes gives +05:30, and
        // -210 gives -03:30 because Kotlin's / and % keep the sign of the dividend, so abs is taken
        // afterwards.
        val timeZoneOffsetMin = calendar.timeZone.getOffset(calendar.timeInMillis) / (60 * 1000)
        val timeZoneSign = if (timeZoneOffsetMin >= 0) "+" else "-"
        val timeZoneHoursAbs = abs(timeZoneOffsetMin / 60)
        val timeZoneMinAbs = abs(timeZoneOffsetMin % 60)

        // Pads to two digits, e.g. 5 gives "05" and 11 stays "11".
        fun pad(number: Int): String {
            val abs = abs(number)
            return "${if (abs < 10) "0" else ""}$abs"
        }

        // Locale.ROOT keeps ASCII digits whatever the device locale. The time part comes out like
        // T14:05:09+05:30, local wall-clock time followed by the offset.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT)
        val time = "${simpleDateFormat.format(calendar.time)}$timeZoneSign${pad(timeZoneHoursAbs)}:${pad(timeZoneMinAbs)}"
        LOG.info("Add time data to request. Time: $time")
        parameters["time"] = time
    }

    @Throws(ElriFenException::class)
    private fun getData(
        appID: String,
        hostName: String,
        zoneId: String?,
        postData: String,
        requestParameters: MutableMap<String, String>,
        domainGroup: String,
        screenName: String?
    ): String {

        val zoneAddition = if (zoneId != null && zoneId.isNotEmpty()) "/$zoneId" else ""
        val urlString = "$hostName/DG/$domainGroup/rest/rpc/json$zoneAddition"

        // The app ID goes out both as this parameter and in the referer header. This changes the
        // map the caller passed in.
        requestParameters["overruleReferrer"] = appID
        try {
            val url = URL(urlString)

            val headers = HashMap<String, String>()
            val base = "app://$appID"
            headers["referer"] = if (screenName != null) "$base/$screenName" else base

            headers["Cookie"] = CookieStorageManager.getAllCookies().entries.joinToString(
                separator = ";"
            ) { "${it.key}=${it.value}" }

            val request = HttpURLConnectionClient.HttpURLConnectionRequest(
                "POST",
                url,
                headers,
                postData,
                requestParameters
            )

            // The domain group is passed on here, where RESTConnector passes an empty string.
            var response = HttpURLConnectionClient.execute(request, domainGroup, hostName)

            // Strip the JSONP callback wrapper
            if (response.startsWith("bc_json(")) {
                // Drops the prefix and the final character, taken to be the closing parenthesis,
                // so bc_json({...}) becomes {...}.
                response = response.substring("bc_json(".length, response.length - 1)
            }

            return response
        } catch (e: IOException) {
            throw ElriFenException("Unable to retrieve data for URL: $urlString, exception: $e")
        } catch (e: IllegalArgumentException) {
            throw ElriFenException("Unable to use Android's CookieManager ${e.message}")
        }
    }

    @Throws(ElriFenException::class)
    fun execute(
        appID: String,
        hostName: String,
        zoneId: String?,
        commands: List<RPCRequestCommand>,
        domainGroup: String,
        screenName: String?
    ): Responses {
        val requestBuilder = RPCRequestBuilder(commands)
        val postData = requestBuilder.requests
        // A new map on each call, so time and simulator fields from one request never carry into
        // the next.
        val requestParameters = HashMap<String, String>()
        addSimulatorData(requestParameters)
        addTime(requestParameters)

        val response = getData(appID, hostName, zoneId, postData, requestParameters, domainGroup, screenName)
        return Responses(ElriFenResponseParser.getResponses(response))
    }

    fun isConnectedToSimulator(): Boolean {
        // Only null is checked, so empty strings stored through setSimulatorData count as
        // connected.
        return userName != null && mobileSessionId != null
    }

    /**
     * Returns true only when both values are non-null and differ from the stored pair. Null input
     * leaves the stored values unchanged, so this cannot clear them.
     */
    fun setSimulatorData(simulatorUserName: String?, simulatorMobileSessionId: String?): Boolean {
        if (simulatorUserName != null && simulatorMobileSessionId != null) {
            if (simulatorUserName == userName && simulatorMobileSessionId == mobileSessionId)
                return false
            userName = simulatorUserName
            mobileSessionId = simulatorMobileSessionId
            return true
        }
        return false
    }

    /**
     * As an inner class, each Responses keeps a reference to its RPCConnector. getById returns the
     * first response whose singleMap "id" equals the argument, or null when none matches.
     */
    inner class Responses(private val responses: List<ElriFenResponse>) {
        fun getById(id: String): ElriFenResponse? = responses.find { it.singleMap["id"] == id }
    }
}
