/*
 * Gson forms of player_api.php lists; a Stream belongs to a Category only through an equal
 * categoryId string, which DataRepository uses to drop categories with no streams.
 */
package com.belbenix.p2pamericano.data.model

import com.google.gson.annotations.SerializedName

data class Category(
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("category_name") val categoryName: String?
)

// One shape for live channels, movies and series as player_api.php lists them.
data class Stream(
    @SerializedName("category_id") val categoryId: String?,
    val name: String?
)
