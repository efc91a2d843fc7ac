/*
 * Listens for the system connectivity-change broadcast and passes an online flag to the ElriFen
 * client. Building an instance registers it with the given context at once, so it receives
 * broadcasts from construction onward. On each matching broadcast, onReceive blocks while the
 * suspending isOnline check runs, then hands the result to onConnectivityChanged. isOnline can
 * also be called on its own through the companion object.
 */
package com.elrifen.impl.connection

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.configuration.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

internal class ConnectivityListener(context: Context, private val elriFenClient: ElriFenClientImpl) :
    BroadcastReceiver() {

    private val log = Logger.getInstance("BC_CONNECTIVITYLISTENER")

    private val connectivityChangeIdentifier = "android.net.conn.CONNECTIVITY_CHANGE"

    init {
        context.registerReceiver(this, IntentFilter(connectivityChangeIdentifier))
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action: String? = intent.action
        if (connectivityChangeIdentifier == action) {
            // runBlocking lets the synchronous broadcast callback wait for the suspending check,
            // which can hold the thread through one 500 ms retry pause.
            val isConnectivityPresent = runBlocking { isOnline(context) }
            log.info("Connectivity: $isConnectivityPresent")
            elriFenClient.onConnectivityChanged(isConnectivityPresent)
        }
    }

    companion object {
        private const val MAX_RETRIES = 2
        private const val DELAY_RETRY = 500L
        private val LOG = Logger.getInstance("BC_CONNECTIVITYLISTENER")

        suspend fun isOnline(context: Context?): Boolean {
            if (context == null) return false
            // With MAX_RETRIES = 2 the check runs at most twice; null capabilities, no matching
            // capability or a thrown exception all lead to the next attempt, then false.
            for (attempts in 1..MAX_RETRIES) {
                try {
                    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val activeNetwork = cm.activeNetwork
                    val capabilities = cm.getNetworkCapabilities(activeNetwork)
                    if (capabilities != null) {
                        // Any one of these capabilities or transports is enough to report online.
                        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return true
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return true
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return true
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return true
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true
                    }
                } catch (e: Exception) {
                    LOG.error("Error checking network connectivity", e)
                }

                // No pause follows the last attempt, so a failing check returns right after the
                // second try.
                if (attempts < MAX_RETRIES) {
                    LOG.info("Network connectivity not available, retrying...")
                    withContext(Dispatchers.IO) {
                        delay(DELAY_RETRY)
                    }
                }
            }
            return false
        }
    }
}
