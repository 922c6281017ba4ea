/*
 * Keeps the catalogue as shared mutable lists that any caller can set, and persists all six as one
 * JSON file in the app's files directory. The stream lists must be filled before rebuildLocalData
 * runs, since it keeps only categories some stream points to; with empty streams every category
 * goes. loadFromCache overwrites all six lists from the file, and none of these methods writes
 * dataLoaded.
 */
package com.belbenix.p2pamericano.data.repository

import android.content.Context
import com.belbenix.p2pamericano.data.model.Category
import com.belbenix.p2pamericano.data.model.Stream
import com.google.gson.Gson
import java.io.File

object DataRepository {
    var liveCategories: List<Category> = emptyList()
    var vodCategories: List<Category> = emptyList()
    var seriesCategories: List<Category> = emptyList()
    var allLiveStreams: List<Stream> = emptyList()
    var allVodStreams: List<Stream> = emptyList()
    var allSeriesStreams: List<Stream> = emptyList()
    var dataLoaded = false

    // Category and stream lists, each live, VOD and series in that order.
    private class Cache(val categories: List<List<Category>>, val streams: List<List<Stream>>)

    private fun cacheFile(context: Context) = File(context.filesDir, "catalog_cache.json")

    // Keeps only the categories that hold at least one stream of their kind.
    fun rebuildLocalData() {
        liveCategories = liveCategories.withStreams(allLiveStreams)
        vodCategories = vodCategories.withStreams(allVodStreams)
        seriesCategories = seriesCategories.withStreams(allSeriesStreams)
    }

    /**
     * Collects the stream categoryIds into a set once and then filters, so categories "1","2","3"
     * with streams in "1","1","2" keep "1" and "2". A stream with a null categoryId keeps any
     * category whose id is also null.
     */
    private fun List<Category>.withStreams(streams: List<Stream>) =
        streams.mapTo(HashSet()) { it.categoryId }.let { used -> filter { it.categoryId in used } }

    fun saveToCache(context: Context) {
        val cache = Cache(
            listOf(liveCategories, vodCategories, seriesCategories),
            listOf(allLiveStreams, allVodStreams, allSeriesStreams)
        )
        cacheFile(context).writeText(Gson().toJson(cache))
    }

    fun loadFromCache(context: Context): Boolean {
        val file = cacheFile(context)
        if (!file.exists()) return false
        val cache = Gson().fromJson(file.readText(), Cache::class.java)
        // Destructuring takes the first three lists, so a file holding fewer than three throws
        // IndexOutOfBoundsException.
        cache.categories.let { (live, vod, series) -> liveCategories = live; vodCategories = vod; seriesCategories = series }
        cache.streams.let { (live, vod, series) -> allLiveStreams = live; allVodStreams = vod; allSeriesStreams = series }
        // True only if some stream list is non-empty; the lists are still assigned from the file
        // when this returns false.
        return cache.streams.any { it.isNotEmpty() }
    }
}
