/*
 * Holds shared preference keys, server API action names and connection settings, and resolves
 * server-supplied paths into absolute URLs.
 */
package com.belbenix.p2pamericano.util

object Constants {
    const val BASE_URL = "https://iptv-server.example/"
    const val PREFS_NAME = "iptv_prefs"
    const val APP_PASSWORD = "YOUR_APP_PASSWORD"
    const val KEY_USERNAME = "username"
    const val KEY_PASSWORD = "dynamic_password"
    const val KEY_EXPIRY = "expiry_date"
    const val KEY_LOGO = "server_logo"
    const val KEY_WALLPAPER = "server_wallpaper"
    const val KEY_LOGGED_IN = "is_logged_in"
    
    // API Endpoints
    const val ACTION_LIVE_CATEGORIES = "get_live_categories"
    const val ACTION_VOD_CATEGORIES = "get_vod_categories"
    const val ACTION_SERIES_CATEGORIES = "get_series_categories"
    const val ACTION_LIVE_STREAMS = "get_live_streams"
    const val ACTION_VOD_STREAMS = "get_vod_streams"
    const val ACTION_SERIES = "get_series"

    /**
     * Returns null for null or empty input and passes http or https URLs through unchanged.
     */
    fun getFullUrl(url: String?): String? {
        if (url.isNullOrEmpty()) return null
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        
        // Resolve relative paths against the base server URL
        val serverUrl = BASE_URL.removeSuffix("/")
        // Trimming the slash on both sides keeps exactly one separator, so "/img/a.png" and
        // "img/a.png" both become the base URL plus "/img/a.png".
        val path = url.removePrefix("/")
        return "$serverUrl/$path"
    }
}
