/*
 * Holds one feed entry with its link, cover, author and counters, and converts it to and from an
 * org.json object keyed by property name.
 */
package com.peltatra.data

import org.json.JSONObject

data class FeedItem(
    val id: String,
    val title: String,
    val category: String,
    val platform: String,
    val externalUrl: String,
    val coverUrl: String,
    val author: String,
    val viewCount: Long,
    val likeCount: Long,
    val durationSec: Long,
    val referer: String = "",
    val desc: String = ""
) {
    /**
     * All twelve properties are written, including an empty referer and desc, so a round trip
     * through fromJson gives back an equal instance.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("title", title)
        put("category", category)
        put("platform", platform)
        put("externalUrl", externalUrl)
        put("coverUrl", coverUrl)
        put("author", author)
        put("viewCount", viewCount)
        put("likeCount", likeCount)
        put("durationSec", durationSec)
        put("referer", referer)
        put("desc", desc)
    }

    companion object {
        /**
         * Missing keys become empty strings or 0 instead of throwing, so the two defaulted fields
         * also accept JSON written without them.
         */
        fun fromJson(o: JSONObject) = FeedItem(
            id = o.optString("id"),
            title = o.optString("title"),
            category = o.optString("category"),
            platform = o.optString("platform"),
            externalUrl = o.optString("externalUrl"),
            coverUrl = o.optString("coverUrl"),
            author = o.optString("author"),
            viewCount = o.optLong("viewCount"),
            likeCount = o.optLong("likeCount"),
            durationSec = o.optLong("durationSec"),
            referer = o.optString("referer"),
            desc = o.optString("desc")
        )
    }
}
