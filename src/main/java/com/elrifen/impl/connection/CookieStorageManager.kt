package com.elrifen.impl.connection

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager

@SuppressLint("StaticFieldLeak")
internal object CookieStorageManager {
    /**
     * Set by initialize; every other method throws UninitializedPropertyAccessException if it is
     * called before initialize.
     */
    private lateinit var sharedPreferences: SharedPreferences

    private fun migrateIfNecessary(hostName: String, domainGroup: String) {
        val dg = "/DG/$domainGroup"
        val path = "$dg/rest/rpc/json"
        val url = hostName + path
        // Reads the cookies the WebView cookie store holds for this domain group's RPC endpoint,
        // e.g. host/DG/group/rest/rpc/json.
        val cookies = CookieManager.getInstance().getCookie(url)
        // Copies only once and is skipped when a BCSessionID is already stored; each name=value
        // pair of the "a=1; b=2" string is stored.
        if (cookies != null && !hasKey("BCSessionID")) {
            cookies.split(";").forEach { storeCookie(it.trim()) }
        }
    }

    /**
     * Returns all current cookies
     */
    fun getAllCookies(): Map<String, String> {
        return sharedPreferences.all as Map<String, String>
    }

    fun getCookie(cookieName: String): String? {
        return getString(cookieName)
    }

    /**
     * Store a cookie in the SharedPreferences
     */
    fun storeCookie(cookie: String) {
        // The key is the text before the first '=' and the value runs to the first ';', so "a=1;
        // Path=/" stores a -> 1.
        val k = cookie.substringBefore("=")
        val v = cookie.substringAfter("=").substringBefore(";")
        saveString(k, v)
    }

    fun deleteCookie(cookieName: String) {
        remove(cookieName)
    }

    private fun getString(key: String, defaultVal: String? = null): String? {
        return sharedPreferences.getString(key, defaultVal)
    }

    private fun saveString(key: String, value: String) {
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

    /**
     * Fetches the cookies from the local Android cookie store and places them in SharedPrefs
     */
    fun initialize(
        context: Context,
        hostName: String,
        domainGroup: String
    ) {
        sharedPreferences = context.getSharedPreferences("bc_cookies", Context.MODE_PRIVATE)
        migrateIfNecessary(hostName, domainGroup)
    }

    private fun hasKey(key: String): Boolean {
        return sharedPreferences.contains(key)
    }

    private fun remove(key: String) {
        val editor = sharedPreferences.edit()
        editor.remove(key)
        editor.apply()
    }
}
