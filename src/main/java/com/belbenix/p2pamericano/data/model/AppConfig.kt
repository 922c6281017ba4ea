/*
 * Gson form of the api/app_config reply; snake_case keys map through SerializedName, and a key
 * absent from the JSON leaves its field null.
 */
package com.belbenix.p2pamericano.data.model

import com.google.gson.annotations.SerializedName

data class AppConfig(
    @SerializedName("version_code") val versionCode: Int?,
    @SerializedName("update_url") val updateUrl: String?,
    val logo: String?,
    val background: String?,
    val password: String?,
    val dns: List<String>?
)
