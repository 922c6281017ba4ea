/*
 * Declares the Retrofit calls to the panel: one fetch of the app config from a fixed relative
 * path, and six player_api.php requests that differ only in the action value built into their
 * path. Each catalogue call sends username and password as query parameters and decodes the body
 * with Gson. Returning Response means an HTTP error such as 401 comes back as a non-successful
 * Response rather than an exception, while network failures still throw from the suspend call.
 */
package com.belbenix.p2pamericano.data.api

import com.belbenix.p2pamericano.data.model.AppConfig
import com.belbenix.p2pamericano.data.model.Category
import com.belbenix.p2pamericano.data.model.Stream
import com.belbenix.p2pamericano.util.Constants
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

private const val PLAYER_API = "player_api.php?action="

interface ApiService {
    /**
     * With no leading slash the path resolves under the base URL's own path, not the host root.
     */
    @GET("api/app_config")
    suspend fun getAppConfig(): Response<AppConfig>

    @GET(PLAYER_API + Constants.ACTION_LIVE_CATEGORIES)
    suspend fun getLiveCategories(@Query("username") username: String, @Query("password") password: String): Response<List<Category>>

    @GET(PLAYER_API + Constants.ACTION_VOD_CATEGORIES)
    suspend fun getVodCategories(@Query("username") username: String, @Query("password") password: String): Response<List<Category>>

    @GET(PLAYER_API + Constants.ACTION_SERIES_CATEGORIES)
    suspend fun getSeriesCategories(@Query("username") username: String, @Query("password") password: String): Response<List<Category>>

    @GET(PLAYER_API + Constants.ACTION_LIVE_STREAMS)
    suspend fun getLiveStreams(@Query("username") username: String, @Query("password") password: String): Response<List<Stream>>

    @GET(PLAYER_API + Constants.ACTION_VOD_STREAMS)
    suspend fun getVodStreams(@Query("username") username: String, @Query("password") password: String): Response<List<Stream>>

    @GET(PLAYER_API + Constants.ACTION_SERIES)
    suspend fun getSeries(@Query("username") username: String, @Query("password") password: String): Response<List<Stream>>
}
