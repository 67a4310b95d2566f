/*
 * Holds one extraction or download record and converts it to and from a JSONObject that uses the
 * same nine keys, so a record written by toJson reads back unchanged through fromJson.
 */
package com.peltatra.data

import org.json.JSONObject

data class HistoryItem(
    val id: String,
    val title: String,
    val url: String,
    val source: String,
    val status: Int,       // 0=已解析 1=已保存 2=失败
    val message: String,
    val coverUrl: String,
    val durationMs: Long,
    val timeMs: Long
) {
    companion object {
        /**
         * These codes are stored in the status field, where STATUS_DOWNLOADED means the audio was
         * saved locally.
         */
        const val STATUS_PARSED = 0
        const val STATUS_DOWNLOADED = 1
        const val STATUS_FAILED = 2

        /**
         * Missing keys read as empty strings or 0, and a missing status reads as STATUS_PARSED, so
         * partial objects still yield a record.
         */
        fun fromJson(o: JSONObject) = HistoryItem(
            id = o.optString("id"),
            title = o.optString("title"),
            url = o.optString("url"),
            source = o.optString("source"),
            status = o.optInt("status", STATUS_PARSED),
            message = o.optString("message"),
            coverUrl = o.optString("coverUrl"),
            durationMs = o.optLong("durationMs"),
            timeMs = o.optLong("timeMs")
        )
    }

    fun toJson() = JSONObject().apply {
        put("id", id)
        put("title", title)
        put("url", url)
        put("source", source)
        put("status", status)
        put("message", message)
        put("coverUrl", coverUrl)
        put("durationMs", durationMs)
        put("timeMs", timeMs)
    }
}
