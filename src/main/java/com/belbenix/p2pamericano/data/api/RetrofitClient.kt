/*
 * Keeps the one ApiService the app calls and replaces it whenever the panel address changes, with
 * every rebuilt service sharing the same OkHttpClient. Callers must read instance on each use,
 * because a reference kept earlier still targets the old URL.
 */
package com.belbenix.p2pamericano.data.api

import com.belbenix.p2pamericano.util.Constants
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private val client = OkHttpClient()

    // The system property iptv.base_url points runs and tests at another panel than Constants.BASE_URL.
    private fun defaultUrl() = System.getProperty("iptv.base_url") ?: Constants.BASE_URL

    /**
     * Built once, when the object is first touched, so a later change to the system property only
     * applies through resetToDefault.
     */
    var instance: ApiService = create(defaultUrl())
        private set

    fun updateBaseUrl(url: String) {
        instance = create(url)
    }

    fun resetToDefault() = updateBaseUrl(defaultUrl())

    /**
     * Retrofit throws IllegalArgumentException here when url does not end in "/".
     */
    private fun create(url: String): ApiService = Retrofit.Builder()
        .baseUrl(url)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
