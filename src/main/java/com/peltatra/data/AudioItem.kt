/*
 * Holds one saved audio entry and converts it to and from an org.json object, using keys identical
 * to the property names.
 */
package com.peltatra.data

import org.json.JSONObject

data class AudioItem(
    val id: String,
    val title: String,
    val source: String,
    val sourceUrl: String,
    val durationMs: Long,
    val coverUrl: String,
    val fileName: String,
    val sizeBytes: Long,
    val createdAt: Long,
    var progressMs: Long = 0
) {
    /**
     * fromJson reads these same keys, so a key renamed on only one side silently drops that value
     * on reload.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("title", title)
        put("source", source)
        put("sourceUrl", sourceUrl)
        put("durationMs", durationMs)
        put("coverUrl", coverUrl)
        put("fileName", fileName)
        put("sizeBytes", sizeBytes)
        put("createdAt", createdAt)
        put("progressMs", progressMs)
    }

    companion object {
        /**
         * The opt getters never throw: a missing key gives an empty string or 0, so an entry
         * without progressMs starts at 0.
         */
        fun fromJson(o: JSONObject) = AudioItem(
            id = o.optString("id"),
            title = o.optString("title"),
            source = o.optString("source"),
            sourceUrl = o.optString("sourceUrl"),
            durationMs = o.optLong("durationMs"),
            coverUrl = o.optString("coverUrl"),
            fileName = o.optString("fileName"),
            sizeBytes = o.optLong("sizeBytes"),
            createdAt = o.optLong("createdAt"),
            progressMs = o.optLong("progressMs")
        )
    }
}
